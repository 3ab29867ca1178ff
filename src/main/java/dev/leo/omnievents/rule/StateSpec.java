package dev.leo.omnievents.rule;

import dev.leo.omnievents.action.ActionNode;
import dev.leo.omnievents.trigger.StateDeps;
import dev.leo.omnievents.trigger.TriggerType;

import java.util.List;

/**
 * La parte "estado" de una regla con estado: la condición de pertenencia, las acciones de
 * salida, las dependencias, cada cuánto se revisa, si es por jugador, si el estado inicial es
 * silencioso y qué eventos se vigilan.
 */
public record StateSpec(List<Condition> when, List<ActionNode> onExit, StateDeps deps, long checkEveryTicks,
                        boolean perPlayer, boolean initialSilent, List<TriggerType> watch, String fingerprint) {}
