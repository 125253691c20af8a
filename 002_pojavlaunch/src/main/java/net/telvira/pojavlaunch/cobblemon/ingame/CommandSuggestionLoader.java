package net.telvira.pojavlaunch.cobblemon.ingame;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lê o catálogo {@code cmd_suggestions.json} (assets) de comandos do Cobblemon pras
 * auto-sugestões do diálogo de comando do modo in-game.
 */
public final class CommandSuggestionLoader {

    private static final String ASSET = "cmd_suggestions.json";
    /** Cache do parse (o catálogo não muda em runtime). */
    private static List<CommandSuggestion> sCache = null;

    private CommandSuggestionLoader() {}

    /** Catálogo completo (parseado uma vez e cacheado). Nunca null. */
    public static synchronized List<CommandSuggestion> all(Context ctx) {
        // The cache is set even when reading fails. A missing or malformed asset then stays an
        // empty list and is never retried. Synchronized so the first concurrent calls parse only
        // once.
        if (sCache != null) return sCache;
        List<CommandSuggestion> out = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open(ASSET);
             BufferedReader reader = new BufferedReader(
                 new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject root = new JSONObject(sb.toString());
            JSONArray arr = root.getJSONArray("commands");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // "command" is required. A missing one throws, which ends the loop but keeps the
                // entries already parsed. "description" defaults to "".
                out.add(new CommandSuggestion(o.getString("command"), o.optString("description", "")));
            }
        } catch (Exception e) {
            Log.w("CmdSuggestions", "Falha ao ler " + ASSET, e);
        }
        sCache = out;
        return sCache;
    }

    /** Sugestões que casam com o texto digitado (match por substring, case-insensitive).
     * Remove "/" iniciais do query. Limita a {@code max} resultados. */
    public static List<CommandSuggestion> filter(Context ctx, String query, int max) {
        // Example: "  //PC " becomes "pc", which matches every command containing "pc".
        String q = query == null ? "" : query.trim().toLowerCase();
        // Remove "/" do início (aceita mesmo que o usuário digite "/").
        while (q.startsWith("/")) q = q.substring(1);
        List<CommandSuggestion> result = new ArrayList<>();
        for (CommandSuggestion s : all(ctx)) {
            // An empty query matches everything, giving the first max entries in catalog order.
            // The size check comes after the add, so a max of zero or less still returns one
            // match.
            if (q.isEmpty() || s.command.toLowerCase().contains(q)) {
                result.add(s);
                if (result.size() >= max) break;
            }
        }
        return result;
    }
}
