// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol): packets are plain values.
package net.minecraft.network.protocol

interface Packet<T>
