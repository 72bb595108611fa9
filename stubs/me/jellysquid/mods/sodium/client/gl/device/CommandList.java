// Stand-in for a host renderer type that only the api/ contracts name.
package me.jellysquid.mods.sodium.client.gl.device;

public class CommandList {
}
