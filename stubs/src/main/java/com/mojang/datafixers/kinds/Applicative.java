// Stand-in for DataFixerUpper's Applicative: what Products.Pn.apply hands its members and constructor to.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F> {

    /** One App built from {@code parts}; {@code make} gets the parts' values in order. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<List<Object>, R> make);
}
