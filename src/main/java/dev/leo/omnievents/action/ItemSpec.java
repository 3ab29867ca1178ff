package dev.leo.omnievents.action;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.leo.omnievents.OmniEvents;
import dev.leo.omnievents.expr.Values;
import dev.leo.omnievents.text.Template;
import dev.leo.omnievents.util.Suggest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Especificación de un ítem: {@code {material, amount, name, lore, model, glow,
 * unbreakable, saved}}. Todos los campos con templates.
 *
 * <p>Compilada desde cualquiera de estas formas:
 * <ul>
 *   <li>{@code {material: DIAMOND, amount: 5, name: ..., lore: [..], model: ..,
 *       glow: true, unbreakable: true, hide_flags: true, flags: [...], enchants: [...],
 *       durability: 10, skull_owner: x, skull_texture: ..., item_model: "ns:key",
 *       saved: nombre}}</li>
 *   <li>{@code "DIAMOND;5;&6Hola;linea 1|linea 2"} — material;cantidad;nombre;lore|lore</li>
 *   <li>{@code "saved:nombre"}</li>
 * </ul>
 *
 * <p>El nombre y el lore no se escriben en cursiva salvo que el texto la pida
 * de forma explícita.
 */
public final class ItemSpec {

    private Template material;
    private Template amount;
    private Template name;
    private final List<Template> lore = new ArrayList<>();
    private Template model;
    private final Map<String, Template> enchants = new LinkedHashMap<>();
    private boolean glow;
    private boolean unbreakable;
    private boolean hideFlags;
    private final List<Template> flags = new ArrayList<>();
    private Template durability;
    private Template itemModel;
    private Template skullOwner;
    private Template skullTexture;
    private String saved;
    private OmniEvents plugin;

    /** Nombres de las {@link ItemFlag} válidos en la lista {@code flags}. */
    static final List<String> FLAG_NAMES =
            Arrays.stream(ItemFlag.values()).map(ItemFlag::name).toList();

    /** Compila una especificación de ítem desde un valor de configuración. */
    public static ItemSpec parse(Object value, String path, OmniEvents plugin) {
        return parse(new Args("item", value, Map.of(), path, null), plugin);
    }

    /** El template del material (o {@code null} si viene de saved). Para el lint. */
    public Template material() {
        return material;
    }

    /** El template del nombre (o {@code null}). Para el lint. */
    public Template name() {
        return name;
    }

    /**
     * Todos los templates de la especificación, para revisarlos al cargar y no
     * recién cuando se entrega el ítem.
     */
    public List<Template> templates() {
        List<Template> out = new ArrayList<>();
        for (Template t : new Template[] {material, amount, name, model, durability, itemModel,
                skullOwner, skullTexture}) {
            if (t != null) out.add(t);
        }
        out.addAll(lore);
        out.addAll(flags);
        out.addAll(enchants.values());
        return out;
    }

    static ItemSpec parse(Args a, OmniEvents plugin) {
        ItemSpec s = new ItemSpec();
        s.plugin = plugin;
        if (a.isMap()) {
            Map<String, Object> m = a.map();
            Object mat = m.get("material");
            if (mat == null) mat = m.get("id");
            if (mat == null && m.get("saved") == null) {
                throw new IllegalArgumentException("el ítem necesita 'material'");
            }
            if (m.get("saved") != null) {
                s.saved = Values.str(m.get("saved"));
            } else {
                s.material = Template.compile(Values.str(mat));
            }
            s.amount = m.get("amount") == null ? null : Template.compile(Values.str(m.get("amount")));
            s.name = m.get("name") == null ? null : Template.compile(Values.str(m.get("name")));
            Object lore = m.get("lore");
            if (lore instanceof List<?> l) for (Object o : l) s.lore.add(Template.compile(Values.str(o)));
            else if (lore != null) {
                for (String line : Values.str(lore).split("\\|")) s.lore.add(Template.compile(line));
            }
            s.model = m.get("model") == null ? null : Template.compile(Values.str(m.get("model")));
            Object ench = m.get("enchants");
            if (ench instanceof Map<?, ?> em) {
                // {SHARPNESS: 5, POWER: 3} — el valor puede ser un template
                for (Map.Entry<?, ?> e : em.entrySet()) {
                    s.enchants.put(String.valueOf(e.getKey()), Template.compile(Values.str(e.getValue())));
                }
            } else if (ench instanceof List<?> el) {
                // ["SHARPNESS:5", "POWER:3"] — o ["SHARPNESS-5", ...]
                for (Object o : el) addEnchant(s, Values.str(o));
            }
            s.glow = Values.truthy(m.get("glow"));
            s.unbreakable = Values.truthy(m.get("unbreakable"));
            s.hideFlags = Values.truthy(m.get("hide_flags"));
            Object fl = m.get("flags");
            for (Object o : fl instanceof List<?> flList ? flList
                    : fl == null ? List.<String>of() : List.of(Values.str(fl).split(","))) {
                Template t = Template.compile(Values.str(o).trim());
                if (t.isConstant()) flag(t.source()); // las variables fallan al construir
                s.flags.add(t);
            }
            s.durability = opt(m, "durability");
            s.itemModel = opt(m, "item_model");
            s.skullOwner = opt(m, "skull_owner");
            s.skullTexture = opt(m, "skull_texture");
            return s;
        }
        String text = a.text();
        if (text.toLowerCase(Locale.ROOT).startsWith("saved:")) {
            s.saved = text.substring(6).trim();
            return s;
        }
        List<Template> p = a.parts();
        if (p.isEmpty() || p.get(0).source().isEmpty()) {
            throw new IllegalArgumentException("el ítem necesita un material");
        }
        s.material = p.get(0);
        if (p.size() > 1 && !p.get(1).source().isEmpty()) s.amount = p.get(1);
        if (p.size() > 2 && !p.get(2).source().isEmpty()) s.name = p.get(2);
        if (p.size() > 3) for (String line : p.get(3).source().split("\\|")) s.lore.add(Template.compile(line));
        return s;
    }

    /** El template opcional con esa clave, o {@code null}. */
    private static Template opt(Map<String, Object> m, String key) {
        return m.get(key) == null ? null : Template.compile(Values.str(m.get(key)));
    }

    /** El {@link ItemFlag} con ese nombre (sin distinguir mayúsculas), o error con pista. */
    static ItemFlag flag(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (!FLAG_NAMES.contains(n)) {
            throw new IllegalArgumentException("bandera de ítem desconocida '" + name.trim() + "'"
                    + Suggest.hint(n, FLAG_NAMES));
        }
        return ItemFlag.valueOf(n);
    }

    private static void addEnchant(ItemSpec s, String entry) {
        String[] kv = entry.split("[:\\-]");
        s.enchants.put(kv[0].trim(), Template.compile(kv.length > 1 ? kv[1].trim() : "1"));
    }

    /** Construye el {@link ItemStack}, renderizando todo contra el contexto. */
    public ItemStack build(ExecContext ctx) {
        if (saved != null) {
            ItemStack it = plugin.savedItems().get(saved);
            if (it == null) {
                throw new ActionException("no hay un ítem guardado con el nombre '" + saved
                        + "' (/omni item save " + saved + ")");
            }
            ItemStack copy = it.clone();
            if (amount != null) copy.setAmount((int) Values.num(amount.render(ctx, Template.Mode.RAW)));
            return copy;
        }
        ItemStack it = new ItemStack(Actions.material(material.render(ctx, Template.Mode.RAW)));
        if (amount != null) {
            it.setAmount((int) Math.max(1, Math.min(it.getMaxStackSize() * 36,
                    Values.num(amount.render(ctx, Template.Mode.RAW)))));
        }
        ItemMeta meta = it.getItemMeta();
        if (meta == null) {
            // Material sin meta: se entrega como vino; las opciones de meta
            // no tienen dónde aplicar.
            if (!flags.isEmpty() || durability != null || itemModel != null) {
                throw new ActionException("el material " + it.getType()
                        + " no admite flags, durability ni item_model");
            }
            return it;
        }
        if (name != null) meta.displayName(noItalic(name, ctx));
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (Template t : lore) lines.add(noItalic(t, ctx));
            meta.lore(lines);
        }
        if (model != null) setModel(meta, (int) Values.num(model.render(ctx, Template.Mode.RAW)));
        for (Map.Entry<String, Template> e : enchants.entrySet()) {
            Enchantment ench =
                    Registry.ENCHANTMENT.get(NamespacedKey.minecraft(e.getKey().toLowerCase(Locale.ROOT)));
            if (ench == null) {
                throw new ActionException("encantamiento desconocido '" + e.getKey() + "'");
            }
            meta.addEnchant(ench, (int) Values.num(e.getValue().render(ctx, Template.Mode.RAW)), true);
        }
        if (glow) meta.setEnchantmentGlintOverride(true);
        if (unbreakable) meta.setUnbreakable(true);
        if (hideFlags) meta.addItemFlags(ItemFlag.values());
        for (Template t : flags) {
            try {
                meta.addItemFlags(flag(t.render(ctx, Template.Mode.RAW)));
            } catch (IllegalArgumentException e) {
                throw new ActionException(e.getMessage());
            }
        }
        if (durability != null && meta instanceof Damageable d) {
            d.setDamage((int) Math.max(0, Values.num(durability.render(ctx, Template.Mode.RAW))));
        }
        if (itemModel != null) {
            String key = itemModel.render(ctx, Template.Mode.RAW).trim().toLowerCase(Locale.ROOT);
            NamespacedKey k = NamespacedKey.fromString(key);
            if (k == null) {
                throw new ActionException("item_model inválido '" + key + "' (usa espacio:modelo)");
            }
            meta.setItemModel(k);
        }
        if ((skullOwner != null || skullTexture != null) && meta instanceof SkullMeta skull) {
            skull.setPlayerProfile(profile(
                    skullOwner == null ? null : skullOwner.render(ctx, Template.Mode.RAW).trim(),
                    skullTexture == null ? null : skullTexture.render(ctx, Template.Mode.RAW).trim()));
        }
        it.setItemMeta(meta);
        return it;
    }

    /**
     * El {@link PlayerProfile} de una cabeza: con nombre ({@code skull_owner}) o
     * con textura ({@code skull_texture}, guardada tal cual como propiedad
     * "textures"). Sin nombre se usa un UUID determinista derivado de la textura.
     */
    private static PlayerProfile profile(String owner, String texture) {
        PlayerProfile p;
        if (owner != null && !owner.isEmpty()) {
            if (!owner.matches("[A-Za-z0-9_]{1,16}")) {
                throw new ActionException("skull_owner no es un nombre de jugador: '" + owner + "'");
            }
            p = Bukkit.createProfile(owner);
        } else {
            p = Bukkit.createProfile(
                    UUID.nameUUIDFromBytes(("omnievents:" + texture)
                            .getBytes(StandardCharsets.UTF_8)),
                    null);
        }
        if (texture != null && !texture.isEmpty()) {
            p.setProperty(new ProfileProperty("textures", texture));
        }
        return p;
    }

    /** CustomModelData numérico del ítem. */
    private static void setModel(ItemMeta meta, int model) {
        meta.setCustomModelData(model);
    }

    /**
     * Renderiza el template como {@link Component} sin cursiva por defecto; una
     * cursiva explícita en el texto sigue mandando.
     */
    private static Component noItalic(Template t, ExecContext ctx) {
        return t.component(ctx).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
