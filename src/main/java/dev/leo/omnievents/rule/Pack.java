package dev.leo.omnievents.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Un paquete: módulo autocontenido cuyas reglas y plantillas se llaman {@code nombre:x}.
 * Guarda su estado de carga; {@link #error} no {@code null} ⇒ no cargado, con el motivo.
 */
public final class Pack {

    final String name;
    public record Migration(String version, Rule rule) {}

    /** La carpeta y el fichero del paquete. */
    final String folder, file;
    String version = "1.0.0";
    String description, author;
    boolean enabled = true;
    /** Los parámetros declarados, con su valor por defecto. */
    Map<String, Object> params = Map.of();
    /** La versión mínima del plugin para que el paquete cargue. */
    String requiresOmni;
    /** Los paquetes de los que depende. */
    Map<String, String> requiresPacks = new LinkedHashMap<>();
    /** Las migraciones declaradas. */
    List<Migration> migrations = List.of();
    /** {@code null} → cargado. Si no, el motivo por el que no cargó. */
    String error;
    final List<String> rules = new ArrayList<>(), templates = new ArrayList<>();

    Pack(String name, String folder, String file) {
        this.name = name;
        this.folder = folder;
        this.file = file;
    }

    public String name() { return name; }
    public String folder() { return folder; }
    public String file() { return file; }
    public String version() { return version; }
    public String description() { return description; }
    public String author() { return author; }
    public boolean enabled() { return enabled; }
    public Map<String, Object> params() { return params; }
    public String requiresOmni() { return requiresOmni; }
    public Map<String, String> requiresPacks() { return requiresPacks; }
    public List<Migration> migrations() { return migrations; }
    public boolean loaded() { return error == null; }
    public String error() { return error; }
    public List<String> rules() { return rules; }
    public List<String> templates() { return templates; }

}
