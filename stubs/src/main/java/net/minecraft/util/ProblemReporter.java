// Stand-in for Minecraft's ProblemReporter: problems are dropped.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
