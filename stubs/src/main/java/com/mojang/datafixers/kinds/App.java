// Stand-in for DataFixerUpper's App: marks a value of the type constructor F applied to A (RecordCodecBuilder is one).
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
