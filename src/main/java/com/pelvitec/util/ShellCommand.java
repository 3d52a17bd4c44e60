/*
 * Names a fixed argument vector for Runtime.exec, here which with su.
 */
package com.pelvitec.util;

enum ShellCommand {
    
    check_su_binary(new String[]{"/system/xbin/which", "su"});
    
    String[] command;
    
    ShellCommand(final String[] command) {
        this.command = command;
    }
}
