/*
 * Copies a collection's elements into an array by iterating it rather than trusting size alone:
 * the array starts at the reported size, grows by about half when the iterator yields more, and is
 * cut down when it yields fewer.
 */
package app.util2

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

fun Collection<*>.toObjectArray(): Array<Any?> {
    val n = size
    if (n == 0) {
        return EMPTY_ARRAY
    }
    val it = this.iterator()
    if (!it.hasNext()) {
        return EMPTY_ARRAY
    }
    var result: Array<Any?> = arrayOfNulls(n)
    var i = 0
    while (true) {
        val i1 = i + 1
        result[i] = it.next()
        if (i1 >= result.size) {
            if (!it.hasNext()) {
                return result
            }
            // Growth is (n*3+1)/2, so 4 becomes 6; if that overflows to no more than n, capacity
            // is capped at Int.MAX_VALUE - 2, or OutOfMemoryError is thrown if n has already
            // reached it.
            var newCapacity = (i1 * 3 + 1) ushr 1
            if (newCapacity <= i1) {
                if (i1 >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newCapacity = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newCapacity)
        } else if (!it.hasNext()) {
            return result.copyOf(i1)
        }
        i = i1
    }
}

fun Collection<*>.toTypedArrayInto(array: Array<Any?>): Array<Any?> {
    var result = array
    val size = this.size
    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }
    val it = this.iterator()
    if (!it.hasNext()) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }
    // A caller array that is big enough is filled in place, with null written after the last
    // element; otherwise a new array of the same component type is made by reflection.
    var copy = if (size <= result.size) {
        result
    } else {
        java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        val i1 = i + 1
        copy[i] = it.next()
        if (i1 >= copy.size) {
            if (!it.hasNext()) {
                return copy
            }
            var newCapacity = (i1 * 3 + 1) ushr 1
            if (newCapacity <= i1) {
                if (i1 >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newCapacity = Int.MAX_VALUE - 2
            }
            copy = copy.copyOf(newCapacity)
        } else if (!it.hasNext()) {
            return if (copy === result) {
                result[i1] = null
                result
            } else {
                copy.copyOf(i1)
            }
        }
        i = i1
    }
}
