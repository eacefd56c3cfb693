/*
 * Handles the plugin's main command, which shows help or, given a single reload argument, reloads
 * user data and configuration. The sender needs the help permission for anything, and the reload
 * permission as well to reload. The reload runs asynchronously through TaskUtils. The sender gets
 * a success message with the plugin version once every step has finished.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DefaultCommands implements CommandExecutor {
    private final Main main;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public DefaultCommands(final Main main) {
        this.main = main;
        // The assignments in the condition fill the final fields. A null main, or any null
        // dependency, aborts construction with an exception.
        if (main == null || (createUserdata = main.getCreateUserdata()) == null
            || (createConf = main.getCreateConf()) == null || (randomUtils = main.getRandomUtils()) == null
            || (taskUtils = main.getTaskUtils()) == null) throw new NullPointerException("DefaultCommands class failed to load!");
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] split) {
        final String permission = "chronantivpn.help";
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return true;
        }
        final int argCount = split.length;
        if (argCount == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP, false);
            return true;
        }
        // reload is matched without regard to case. Any other first argument gets the
        // incorrect-command message.
        if (split[0].equalsIgnoreCase("reload")) {
            final String reloadPermission = "chronantivpn.reload";
            if (randomUtils.hasPermission(sender, reloadPermission)) {
                // Extra arguments after reload are refused rather than ignored.
                if (argCount == 1) {
                    handleReloadCommand(sender);
                } else {
                    randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
                }
            } else {
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", reloadPermission), false);
            }
            return true;
        }
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

    private void handleReloadCommand(final CommandSender sender) {
        // The steps run off the main thread in this order: reload the userdata, initialize it,
        // reload UUID data only when main.ONLINE_MODE is set, then check the configuration. The
        // success message comes last, so an exception in any earlier step skips it.
        taskUtils.runTaskAsynchronously(() -> {
            createUserdata.reloadUserdata();
            createUserdata.initializeUserdata();
            if (main.ONLINE_MODE) createUserdata.reloadUuiddata();
            createConf.checkValidConf();
            randomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", main.DESCRIPTION.getVersion()), true);
        });
    }
}
