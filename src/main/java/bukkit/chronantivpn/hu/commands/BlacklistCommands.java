/*
 * Handles the blacklist command: add, remove, check and list, each behind its own permission after
 * a shared help permission. Add and remove validate the player name, then fetch the offline UUID
 * through UuidFetcher and finish in a callback. The sender therefore sees a retrieval-started
 * message first and the result later. Entries are written, cleared and read through
 * CreateUserdata. Adding also disconnects the online player with that exact name, and both add and
 * remove broadcast who made the change. Check and list only read stored data.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class BlacklistCommands implements CommandExecutor {
    private final Main main;
    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;

    public BlacklistCommands(final Main main) {
        // main is kept because the add callback later uses main.SERVER to find the online player.
        this.main = main;
        if (main == null || (createUserdata = main.getCreateUserdata()) == null
            || (ipChecker = main.getIPChecker()) == null || (uuidFetcher = main.getUuidFetcher()) == null
            || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] split) {
        final String helpPermission = "chronantivpn.blacklist.help";
        if (!randomUtils.hasPermission(sender, helpPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", helpPermission), false);
            return true;
        }
        final int argCount = split.length;
        if (argCount == 0) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP, false);
            return true;
        }
        final String subCommand = split[0].toLowerCase();
        // Exactly two arguments (subcommand and name) is the form for remove and check. Add takes
        // three or more, and list takes the subcommand alone.
        final boolean hasArgument = argCount == 2;
        final String subCommandPermission = "chronantivpn.blacklist." + subCommand;
        switch (subCommand) {
            case "add":
                if (randomUtils.hasPermission(sender, subCommandPermission)) {
                    // Add needs at least a name and an address. The whole array is passed on, so
                    // the handler can take the name and address from positions 1 and 2 and let
                    // RandomUtils build the reason.
                    if (argCount >= 3) {
                        handleAddCommand(sender, split);
                        return true;
                    }
                    break;
                }
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", subCommandPermission), false);
                return true;
            case "remove":
                if (randomUtils.hasPermission(sender, subCommandPermission)) {
                    if (hasArgument) {
                        handleRemoveCommand(sender, split[1]);
                        return true;
                    }
                    break;
                }
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", subCommandPermission), false);
                return true;
            case "check":
                if (randomUtils.hasPermission(sender, subCommandPermission)) {
                    if (hasArgument) {
                        handleCheckCommand(sender, split[1]);
                        return true;
                    }
                    break;
                }
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", subCommandPermission), false);
                return true;
            case "list":
                if (randomUtils.hasPermission(sender, subCommandPermission)) {
                    if (argCount == 1) {
                        handleListCommand(sender);
                        return true;
                    }
                    break;
                }
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", subCommandPermission), false);
                return true;
            default:
                break;
        }
        // Reached by unknown subcommands, and by permitted senders whose argument count fits no
        // form.
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

    private void handleAddCommand(final CommandSender sender, final String[] split) {
        final String reason = randomUtils.getReason(split);
        final String name = split[1];
        // The name and then the address are validated, and each failed check returns before the
        // UUID fetch is started.
        if (!uuidFetcher.isValidName(sender, name, false)) return;
        final String address = split[2];
        if (ipChecker.isUnresolved(sender, address, false, true)) return;
        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
        // The UUID arrives through the callback. A false return means the fetch could not be
        // started, so the sender is told directly.
        if (!uuidFetcher.getOfflineUuid(name, uuid -> handleCreateUuidTasks(sender, name, uuid, address, reason), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate UUID fetch!", false);
        }
    }

    private void handleCreateUuidTasks(final CommandSender sender, final String name, final String uuid, final String address, final String reason) {
        // Only a resolved UUID creates the entry, disconnects the player and triggers the
        // broadcast. Otherwise nothing is written, and the sender is told the retrieval failed.
        if (!uuidFetcher.isUnresolved(uuid)) {
            createUserdata.userdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
            // The player is looked up by exact name when the callback runs, so whoever holds that
            // name is disconnected with the blacklist reason.
            randomUtils.disconnect(main.SERVER.getPlayerExact(name), reason);
            randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST
                .replace("%name%", name).replace("%address%", address).replace("%reason%", reason), false);
            randomUtils.broadcast(CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM
                .replace("%name%", name).replace("%sender%", randomUtils.getSender(sender)), false);
        } else {
            randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL, false);
        }
    }

    private void handleRemoveCommand(final CommandSender sender, final String name) {
        if (!uuidFetcher.isValidName(sender, name, false)) return;
        final FileConfiguration conf = createUserdata.getUserdata();
        // A missing userdata configuration, or a name with no section in it, counts as not
        // blacklisted, and no UUID fetch is started.
        if (conf == null || createUserdata.getSection(conf, name) == null) {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name), false);
            return;
        }
        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
        // The configuration checked above is captured and passed to the callback, so the clear
        // works on that same object.
        if (!uuidFetcher.getOfflineUuid(name, uuid -> handleRemoveUuidTasks(conf, sender, name, uuid), true)) {
            randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate UUID fetch!", false);
        }
    }

    private void handleRemoveUuidTasks(final FileConfiguration conf, final CommandSender sender, final String name, final String uuid) {
        createUserdata.userdataClear(conf, name, uuid);
        randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", name), false);
        randomUtils.broadcast(CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM
            .replace("%name%", name).replace("%sender%", randomUtils.getSender(sender)), false);
    }

    private void handleCheckCommand(final CommandSender sender, final String name) {
        if (!uuidFetcher.isValidName(sender, name, false)) return;
        // The returned array is read by position. Index 0 is parsed with Boolean.valueOf, so
        // anything but "true" (case ignored) means not blacklisted. Indexes 1 to 4 fill the
        // username, UUID, address and reason placeholders.
        final String[] userdata = createUserdata.getUserdata(name);
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL
                .replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", userdata[3])
                .replace("%reason%", userdata[4]), false);
        } else {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name), false);
        }
    }

    private void handleListCommand(final CommandSender sender) {
        // The whole blacklist text from CreateUserdata replaces the single %blacklisted%
        // placeholder.
        randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", createUserdata.getBlacklist()), false);
    }
}
