// Stand-in for brigadier's CommandSyntaxException, thrown by the stand-in TagParser.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes an exception type and a message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
