package net.minecraft;

/** Stand-in for Minecraft's DimensionType (class_2874): hasSkyLight (comp_642) and natural (comp_645). */
public record class_2874(boolean comp_642, boolean comp_645) {
}
