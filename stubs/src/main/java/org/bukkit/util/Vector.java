// Stand-in for Paper 1.21.4's org.bukkit.util.Vector: a mutable 3D vector.
package org.bukkit.util;

import org.jetbrains.annotations.NotNull;

/** A mutable vector; the arithmetic methods change this vector and return it. */
public class Vector implements Cloneable {

    protected double x;
    protected double y;
    protected double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public @NotNull Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    /** Scales this vector to length 1. */
    public @NotNull Vector normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        return this;
    }

    @Override
    public @NotNull Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
