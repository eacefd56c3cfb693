// Stand-in for the nLogin plugin on BungeeCord, which isn't served: an empty plugin named nLogin, packed into a jar
// of its own (target/nlogin) that the stand-in proxy loads when nLogin is named on its command line.
package stub.nlogin;

import net.md_5.bungee.api.plugin.Plugin;

public class NLogin extends Plugin {
}
