package com.ralsavia.drmfrp.mixin;

import com.ralsavia.drmfrp.ZipIndex;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FilePackResources.class)
public class FilePackResourcesMixin {

    private static final Logger drmfrp$LOGGER = LoggerFactory.getLogger(FilePackResources.class);

    @Shadow @Final private String prefix;

    /**
     * Lists from the index and cancels vanilla's listing; returns early, leaving vanilla's
     * listing, when the index is off or the zip can't be reached.
     */
    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true)
    private void drmfrp$indexed(
            PackType type,
            String namespace,
            String directory,
            PackResources.ResourceOutput output,
            CallbackInfo ci) {
        if (!ZipIndex.enabled()) return;

        ZipFile zip = ZipIndex.zipOf(this);
        if (zip == null) return;

        String typeRoot = type.getDirectory() + "/" + namespace + "/";
        // With an empty prefix, type assets, namespace "minecraft" and directory "textures", the
        // lookup is "assets/minecraft/textures/".
        String root = prefix.isEmpty() ? typeRoot : prefix + "/" + typeRoot;

        // The trailing slash keeps "textures" from matching "textures_old/...".
        ZipIndex.forEach(zip, root + directory + "/", (name, entry) -> {
            // Path relative to the namespace root, e.g. "textures/block/stone.png".
            String path = name.substring(root.length());
            Identifier id = Identifier.tryBuild(namespace, path);
            if (id != null) {
                output.accept(id, IoSupplier.create(zip, entry));
            } else {
                drmfrp$LOGGER.warn("Invalid path in datapack: {}:{}, ignoring", namespace, path);
            }
        });

        // Cancelled only after every entry has been passed to output.
        ci.cancel();
    }
}
