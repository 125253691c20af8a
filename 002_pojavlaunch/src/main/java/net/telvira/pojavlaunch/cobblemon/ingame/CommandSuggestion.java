package net.telvira.pojavlaunch.cobblemon.ingame;

/** Um comando do Cobblemon pra sugestão. {@code command} vem sem a "/" inicial
 * (ex.: "pc" pra "/pc"). Pode conter "&lt;args&gt;" pra preencher. */
public final class CommandSuggestion {
    public final String command;
    public final String description;

    public CommandSuggestion(String command, String description) {
        this.command = command;
        this.description = description;
    }

    /** Tem argumento (ex.: "pc &lt;id&gt;") — completa no input em vez de enviar. */
    public boolean hasArgs() { return command.indexOf('<') >= 0; }

    /** Parte fixa antes dos "&lt;args&gt;" pra auto-completar. */
    public String base() {
        // Example: "pc <id>" has '<' at index 3, so the base is "pc". "heal" has no '<', so the
        // base is "heal".
        int i = command.indexOf('<');
        String b = i < 0 ? command : command.substring(0, i);
        return b.trim();
    }
}
