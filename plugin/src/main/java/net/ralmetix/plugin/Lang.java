/*
 * Holds every user-facing message in English and Russian tables built once in a static block,
 * picks a table from the config, and fills numbered placeholders. add writes each key into both
 * maps in one call, so the two tables share a key set. reload reads the "language" setting and
 * selects Russian for any value starting with "ru", otherwise English; before reload runs, English
 * is active. tr looks the key up in the active table, falls back to English and then to the key
 * itself, then substitutes {0}, {1} and so on with its arguments.
 */
package net.ralmetix.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Шаблоны сообщений. Под каждый язык — отдельный встроенный набор;
 * язык выбирается в reload() по настройке language.
 */
public final class Lang {

    private final UpgraderPlugin plugin;

    /**
     * Static and shared by all instances; filled only by the static initializer below.
     */
    private static final Map<String, String> EN = new HashMap<>();
    private static final Map<String, String> RU = new HashMap<>();

    /**
     * English until reload() has run.
     */
    private Map<String, String> current = EN;

    /**
     * One call fills both maps, so a key can never exist in only one language.
     */
    private static void add(String path, String en, String ru) {
        EN.put(path, en);
        RU.put(path, ru);
    }

    static {
        // --- GUI / upgrader ---
        add("gui.title", "\u00a78Item Upgrader", "\u00a78Апгрейд предметов");

        add("target.none.name", "\u00a7eChoose the item you want", "\u00a7eВыбери желаемый предмет");
        add("target.none.lore", "\u00a77Click to open the catalog", "\u00a77Нажми, чтобы открыть каталог");
        add("target.name", "\u00a7aTarget: \u00a7f{0} \u00a77x{1}", "\u00a7aЖелаемый: \u00a7f{0} \u00a77x{1}");
        add("target.value", "\u00a77Value: \u00a7f{0}", "\u00a77Ценность: \u00a7f{0}");
        add("target.change", "\u00a77Click to choose another", "\u00a77Нажми, чтобы выбрать другой");

        add("count.name", "\u00a7eAmount: \u00a7f{0}", "\u00a7eКоличество: \u00a7f{0}");
        add("count.lore1", "\u00a77Left click: +1   Right click: -1", "\u00a77ЛКМ: +1   ПКМ: -1");
        add("count.lore2", "\u00a77Shift+Left: +10   Shift+Right: -10", "\u00a77Shift+ЛКМ: +10   Shift+ПКМ: -10");

        add("info.noinput", "\u00a77Put an item in the left slot", "\u00a77Положи предмет в левый слот");
        add("info.badinput", "\u00a7cThis item cannot be upgraded", "\u00a7cЭтот предмет нельзя апгрейдить");
        add("info.value", "\u00a7eYour value: \u00a7f{0}", "\u00a7eТвоя ценность: \u00a7f{0}");
        add("info.picktarget", "\u00a77Choose the item you want", "\u00a77Выбери желаемый предмет");
        add("info.chance", "\u00a77Chance: \u00a7a{0}", "\u00a77Шанс: \u00a7a{0}");

        // The unit letter is part of the template, so the caller passes a bare number for {0}.
        add("button.cooldown", "\u00a76COOLDOWN {0}s", "\u00a76ПЕРЕЗАРЯДКА {0}с");
        add("button.notready", "\u00a7cNot ready", "\u00a7cНе готово");
        add("button.notready.lore", "\u00a77You need an item and a target", "\u00a77Нужен предмет и желаемая цель");
        add("button.go", "\u00a7a\u00a7lUPGRADE", "\u00a7a\u00a7lПРОКАЧАТЬ");
        add("button.chance", "\u00a77Success chance: \u00a7a{0}", "\u00a77Шанс успеха: \u00a7a{0}");
        add("button.burn", "\u00a7cIf you lose, the item is destroyed!", "\u00a7cПри провале предмет сгорает!");
        // The placeholder is preceded by its own colour code, so the inserted amount shows in
        // yellow regardless of the surrounding red.
        add("button.loss", "\u00a7cAlso taken from your balance: \u00a7e{0}", "\u00a7cИ с баланса спишется: \u00a7e{0}");

        // --- Каталог ---
        add("cat.title", "\u00a78Catalog \u00b7 page {0}/{1}", "\u00a78Каталог \u00b7 стр. {0}/{1}");
        add("cat.item.value", "\u00a77Value: \u00a7e{0}", "\u00a77Ценность: \u00a7e{0}");
        add("cat.item.click", "\u00a7aClick to select", "\u00a7aНажми, чтобы выбрать");
        add("cat.prev", "\u00a7ePrevious", "\u00a7eНазад");
        add("cat.next", "\u00a7eNext", "\u00a7eВперёд");
        add("cat.count", "\u00a77Items: {0}", "\u00a77Предметов: {0}");
        // Starts with a space so it can be appended directly after another title string.
        add("cat.search.suffix", " \u00a78(search: {0})", " \u00a78(поиск: {0})");
        add("cat.back", "\u00a7cBack to the upgrader", "\u00a7cНазад к апгрейдеру");
        add("cat.search", "\u00a7eSearch", "\u00a7eПоиск");
        add("cat.search.lore", "\u00a77Click and type the item name in chat", "\u00a77Нажми и напиши название в чат");
        // The English prompt names "cancel" and the Russian one names «отмена».
        add("chat.search.prompt", "\u00a7eType an item name in chat (for example: diamond) or \"cancel\".",
                "\u00a7eНапиши в чат название предмета (например: diamond) или «отмена».");

        // --- Сообщения ---
        add("msg.pick.target", "\u00a7cChoose the item you want first.", "\u00a7cСначала выбери желаемый предмет.");
        add("msg.pick.input", "\u00a7cPut an item in the left slot.", "\u00a7cПоложи предмет в левый слот.");
        add("msg.bad.input", "\u00a7cThis item cannot be upgraded.", "\u00a7cЭтот предмет нельзя апгрейдить.");
        add("msg.bad.target", "\u00a7cThis item cannot be obtained.", "\u00a7cЭтот предмет нельзя получить.");
        add("msg.cooldown", "\u00a76Cooldown: {0} s.", "\u00a76Перезарядка: {0} с.");
        add("msg.cancelled", "\u00a7cThe upgrade was cancelled by another plugin.", "\u00a7cАпгрейд отменён другим плагином.");
        // Long templates continue onto a second line for the Russian text; the {0} slot sits
        // between two colour codes to stand out in yellow.
        add("msg.need.balance", "\u00a7cTo take the risk you need at least \u00a7e{0}\u00a7c on your balance (that amount is taken if you lose).",
                "\u00a7cЧтобы рискнуть, на балансе должно быть минимум \u00a7e{0}\u00a7c (столько спишется при проигрыше).");
        add("msg.win", "\u00a7a\u00a7lSUCCESS! \u00a77You received \u00a7f{0} \u00a77x{1}", "\u00a7a\u00a7lУСПЕХ! \u00a77Ты получил \u00a7f{0} \u00a77x{1}");
        add("msg.lose", "\u00a7c\u00a7lFAILED. \u00a77The item was destroyed.", "\u00a7c\u00a7lПРОВАЛ. \u00a77Предмет сгорел.");
        add("msg.charged", "\u00a7cTaken from your balance: \u00a7e{0}", "\u00a7cС твоего баланса списано: \u00a7e{0}");
        add("msg.charge.fail", "\u00a77Could not take the money (not enough balance).", "\u00a77Деньги списать не удалось (не хватило на балансе).");

        add("spin.item", "\u00a77spinning...", "\u00a77крутим...");
        add("spin.button", "\u00a7espinning...", "\u00a7eкрутим...");

        // --- Команды ---
        add("cmd.noperm.admin", "\u00a7cYou don't have permission for this command.", "\u00a7cУ тебя нет прав на эту команду.");
        add("cmd.reloaded", "\u00a7aUp Items Plugin config reloaded.", "\u00a7aКонфиг Up Items Plugin перезагружен.");
        // The only template without a colour code, so it prints in the default colour.
        add("cmd.playeronly", "Only players can use this command.", "Эту команду может использовать только игрок.");
        add("cmd.noperm.use", "\u00a7cYou don't have permission to use the upgrader.", "\u00a7cУ тебя нет прав пользоваться апгрейдером.");
    }

    public Lang(UpgraderPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Falls back to "en" when the setting is absent.
        String language = plugin.getConfig().getString("language", "en");
        // Trimmed and lower-cased, so " RU_ru " becomes "ru_ru" and matches the startsWith check
        // below.
        language = (language == null) ? "en" : language.trim().toLowerCase();
        // Any other value, such as "de" or an empty string, selects English.
        this.current = language.startsWith("ru") ? RU : EN;
    }

    public String tr(String path, Object... args) {
        String s = current.get(path);
        // An unknown key returns itself, so tr("x.y") yields "x.y" rather than null.
        if (s == null) s = EN.getOrDefault(path, path);
        // Markers without a matching argument stay in the text, and extra arguments are ignored;
        // tr("msg.cooldown", 5) gives the cooldown text with "5 s." filled in.
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
