package dev.leo.omnievents.action;

import dev.leo.omnievents.expr.Scope;

/**
 * La bolsa DEL JUGADOR: todo lo que una acción lee o mueve (plata, niveles,
 * experiencia, materiales, variables de jugador). {@link PlayerPurse} la
 * resuelve contra un jugador real y {@link Sandbox} contra un jugador simulado.
 */
public interface Purse {

    // ---- plata (null si no hay economía) ----
    Double money();

    boolean takeMoney(double n);

    boolean giveMoney(double n);

    /** El monto formateado para mostrar. */
    String formatMoney(double n);

    // ---- experiencia ----
    int levels();

    void setLevels(int levels);

    int exp();

    void setExp(int total);

    // ---- materiales ----
    int count(String material);

    /** Saca SOLO si están todos; devuelve el opaco para {@link #giveBack}, o null. */
    Object takeItems(String material, int n);

    /** Devuelve lo sacado con {@link #takeItems}. */
    void giveBack(Object taken);

    // ---- variables del jugador ----
    Object var(Scope scope, String name);

    void setVar(Scope scope, String name, Object value);

    /** Para los mensajes: el nombre en vivo, el "(prueba)" en la simulación. */
    String who();
}
