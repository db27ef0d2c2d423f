/*
 * Stand-in for the Forge installer, packed by RemoteServices into the installer jar it serves. Run
 * with --installServer, it writes what a server install leaves: run.sh, run.bat, the argument file
 * they read and a libraries/ folder.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ForgeInstaller {
    public static void main(String[] args) throws IOException {
        if (args.length == 0 || !args[0].equals("--installServer")) {
            System.out.println("Usage: java -jar forge-installer.jar --installServer");
            System.exit(1);
        }
        String version;
        try (InputStream in = ForgeInstaller.class.getResourceAsStream("/version.txt")) {
            version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        Path libraries = Path.of("libraries", "net", "minecraftforge", "forge", version);
        Files.createDirectories(libraries);
        Files.writeString(libraries.resolve("unix_args.txt"), "-cp libraries/net/minecraftforge/forge/" + version + "\n");
        Files.writeString(libraries.resolve("win_args.txt"), "-cp libraries/net/minecraftforge/forge/" + version + "\r\n");
        Files.writeString(Path.of("run.sh"), "#!/usr/bin/env sh\njava @user_jvm_args.txt @" + libraries + "/unix_args.txt \"$@\"\n");
        Path.of("run.sh").toFile().setExecutable(true, false);
        Files.writeString(Path.of("run.bat"), "java @user_jvm_args.txt @" + libraries.toString().replace('/', '\\') + "\\win_args.txt %*\r\npause\r\n");
        Files.writeString(Path.of("forge-installer.jar.log"), "Installed Forge " + version + " server\n");
        System.out.println("The server installed successfully: Forge " + version);
    }
}
