package mc.chronantivpn.hu.tab;

import java.util.List;

public class CheckSubCommands {

    /**
     * Whether the sub-command, as typed, is one of the list, ignoring case.
     */
    public static boolean checkSubCommands(String subCommand, List<String> subCommands) {
        // subCommand must not be null, or building the method reference throws
        // NullPointerException.
        return subCommands.stream().anyMatch(subCommand::equalsIgnoreCase);
    }
}
