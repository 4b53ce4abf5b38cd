/*
 * Exercises get_server_info and the datapack file tools through /mcp against the test server's
 * world datapacks folder. Reloads are used to prove that written functions are actually loaded and
 * runnable. Tests write into separate pack folders, such as demo, listed, refuse and gone, so they
 * do not disturb each other. The last test builds its own CommandMcpServer from a temporary config
 * and feeds it JSON-RPC through dispatchPost without any HTTP. It then checks that the shared
 * datapacks folder was left untouched.
 */
package top.belbevel.commandmcp.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.belbevel.commandmcp.mcp.TestServer.call;
import static top.belbevel.commandmcp.mcp.TestServer.isError;
import static top.belbevel.commandmcp.mcp.TestServer.text;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** get_server_info and the datapack file tools through /mcp, with reloads that load functions. */
class DatapackToolsTest {

    private static String session;
    /**
     * Absolute and normalized, so it can be compared character for character with the folder path
     * the server reports.
     */
    private static Path datapacks;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start("");
        session = TestServer.initialize("datapack-test");
        datapacks = TestServer.gameDir.resolve("world/datapacks").toAbsolutePath().normalize();
    }

    private static JsonObject write(String path, String content) throws Exception {
        // The JSON is built by concatenation, so path and content must not contain quotes or
        // backslashes.
        return call(session, "write_datapack_file", "{\"path\":\"" + path + "\",\"content\":\"" + content + "\"}");
    }

    private static JsonObject tool(String name, String path) throws Exception {
        // A null path sends an empty argument object, as get_server_info and reload_datapacks
        // expect.
        return call(session, name, path == null ? "{}" : "{\"path\":\"" + path + "\"}");
    }

    @Test
    void serverInfoDescribesTheGame() throws Exception {
        String info = text(tool("get_server_info", null));
        assertTrue(info.startsWith("Minecraft version: 1.20.1"), info);
        assertTrue(info.contains("Data pack pack_format: 15\nWorld datapacks folder: " + datapacks), info);
        // (?s) lets .* span lines. The pattern wants a count of 4 loaded mods and command-mcp with
        // a three-part version number.
        assertTrue(info.matches("(?s).*Loaded mods \\(4\\): .*command-mcp \\d+\\.\\d+\\.\\d+.*"), info);
    }

    @Test
    void writtenFunctionsLoadAndRunAfterReload() throws Exception {
        JsonObject written = write("demo/data/demo/functions/hello.mcfunction", "say hello");
        // The pack folder had no pack.mcmeta, so writing the first file creates one.
        assertTrue(text(written).contains("Created missing pack.mcmeta"), text(written));
        assertTrue(Files.isRegularFile(datapacks.resolve("demo/pack.mcmeta")));
        String reload = text(tool("reload_datapacks", null));
        assertTrue(reload.startsWith("Datapacks reloaded successfully"), reload);
        // demo:hello exists in the game only after the reload above; calling it earlier would fail
        // as an unknown function.
        JsonObject hello = call(session, "execute_command", "{\"command\":\"function demo:hello\"}");
        assertFalse(isError(hello), text(hello));

        // A function holding an unknown command makes the next reload report a loader error. The
        // files of other packs can still be read afterwards.
        write("broken/data/broken/functions/bad.mcfunction", "frobnicate now");
        String failed = text(tool("reload_datapacks", null));
        assertTrue(failed.contains("[ERROR] FunctionLoader: Failed to load function broken:bad"), failed);
        // "say hello" is 9 ASCII characters, so 9 bytes.
        assertEquals("Read 'demo/data/demo/functions/hello.mcfunction' (9 bytes).\n\nsay hello",
                text(tool("read_datapack_file", "demo/data/demo/functions/hello.mcfunction")));
    }

    @Test
    void listShowsFolderAndZipPacks() throws Exception {
        write("listed/data/listed/functions/a.mcfunction", "say a");
        // A zip pack holding only pack.mcmeta, built from the store's template; it is listed by
        // its file name.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(datapacks.resolve("extra.zip")))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(DatapackStore.PACK_MCMETA_TEMPLATE.getBytes());
        }
        tool("reload_datapacks", null);
        String list = text(tool("list_datapacks", null));
        assertTrue(list.contains("== extra.zip == type=zip, enabled"), list);
        // The namespaces come from the folders under data, here only listed.
        assertTrue(list.contains("== listed == type=folder, enabled, pack.mcmeta=present, namespaces: listed"), list);
    }

    @Test
    void readRefusesWhatIsNotAPackFile() throws Exception {
        write("refuse/data/refuse/structures/x.nbt", "binary");
        // A path that climbs out of the datapacks folder is refused.
        assertTrue(text(tool("read_datapack_file", "../x")).startsWith("Invalid path '../x'"));
        // An absolute path is refused even when it points inside the datapacks folder.
        assertTrue(text(tool("read_datapack_file", datapacks.resolve("refuse/pack.mcmeta").toString())).startsWith("Invalid path"));
        assertTrue(text(tool("read_datapack_file", "refuse/none.json")).startsWith("No such file"));
        assertTrue(text(tool("read_datapack_file", "refuse/data")).contains("is a directory"));
        JsonObject nbt = tool("read_datapack_file", "refuse/data/refuse/structures/x.nbt");
        // .nbt files are refused as binary, and the refusal is flagged as an error.
        assertTrue(isError(nbt) && text(nbt).contains("is an .nbt binary file"), text(nbt));
    }

    @Test
    void deleteRemovesFilesAndPacksButNotTheFolder() throws Exception {
        write("gone/data/gone/functions/a.mcfunction", "say a");
        assertFalse(isError(tool("delete_datapack_file", "gone/data/gone/functions/a.mcfunction")));
        // Deleting a file leaves its parent directories in place.
        assertTrue(Files.isDirectory(datapacks.resolve("gone/data/gone/functions")));
        // A bare pack name deletes the whole pack folder.
        assertFalse(isError(tool("delete_datapack_file", "gone")));
        assertFalse(Files.exists(datapacks.resolve("gone")));
        // "." resolves to the datapacks folder itself, which delete refuses.
        assertEquals("Refusing to delete the datapacks folder itself.", text(tool("delete_datapack_file", ".")));
    }

    @Test
    void writingCanBeDisabledInConfig(@TempDir Path dir) throws Exception {
        // Only datapackWrite is given; every other key takes its default.
        Path file = Files.writeString(dir.resolve("command-mcp.json"), "{\"datapackWrite\": false}");
        // This server is never started: dispatchPost handles each request in memory, and
        // initialize supplies the session id.
        CommandMcpServer server = new CommandMcpServer(CommandMcpConfig.load(file));
        String readOnly = server.dispatchPost("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}", null).sessionId();
        for (String request : new String[] {
                "{\"name\":\"write_datapack_file\",\"arguments\":{\"path\":\"x/y.txt\",\"content\":\"\"}}",
                "{\"name\":\"delete_datapack_file\",\"arguments\":{\"path\":\"x\"}}"}) {
            // Each tool call is wrapped in a tools/call request, and the result object is taken
            // from the response body.
            JsonObject result = server.dispatchPost("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":"
                    + request + "}", readOnly).body().getAsJsonObject("result");
            assertTrue(isError(result) && text(result).contains("datapackWrite=false"), result.toString());
        }
        // The refused write leaves no x in the game's datapacks folder.
        assertFalse(Files.exists(datapacks.resolve("x")));
    }
}
