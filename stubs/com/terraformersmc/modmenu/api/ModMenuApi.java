// Stand-in for Mod Menu's ModMenuApi, the "modmenu" entrypoint type. Not Mod Menu's code.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** A mod without an options screen gives none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
