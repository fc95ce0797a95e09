package e0.e

import java.util.Arrays
import java.util.RandomAccess

open class c_2 : b() {

    companion object {

        @JvmStatic
        public fun <T> Array<out T>.a(): List<T> {

            // Arrays.asList gives a fixed-size list, so add or remove throws
            // UnsupportedOperationException.
            return Arrays.asList(*this)

        }



        /**

         * Copies the subrange [startIndex] (inclusive) to [endIndex] (exclusive) of this array into [destination]
         * starting at [destinationOffset]. Bits 2, 4 and 8 of [mask] make destinationOffset, startIndex and
         * endIndex take their defaults: 0, 0 and the size of this array.

         *

         * @return the [destination] array.

         */

        @JvmStatic
        public fun <T> Array<out T>.b(destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int, mask: Int): Array<T> {

            // Set mask bits replace the passed values, e.g. mask 8 copies up to size whatever
            // endIndex says.
            var offset = destinationOffset
            var start = startIndex
            var end = endIndex
            if ((mask and 2) != 0) offset = 0
            if ((mask and 4) != 0) start = 0
            if ((mask and 8) != 0) end = size

            // Throws if either range runs past its array, or if element types cannot be stored in
            // destination.
            System.arraycopy(this, start, destination, offset, end - start)

            return destination

        }

        @JvmStatic
        public fun ByteArray.c(fromIndex: Int, toIndex: Int): ByteArray {
            val length = size
            // Checked here because Arrays.copyOfRange would pad past the end with zeros instead of
            // failing.
            if (toIndex > length) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($length).")
            }
            return Arrays.copyOfRange(this, fromIndex, toIndex)
        }

        @JvmStatic
        public fun <T : Any?> List<T>.d(): Int {
            // Yields -1 for an empty list.
            return size - 1
        }

        @JvmStatic
        public fun <T> List<T>.e(): T {
            // The check must come first, since d() is -1 on an empty list.
            return if (isEmpty()) throw NoSuchElementException("List is empty.") else this[d()]
        }

        @JvmStatic
        public fun <T> f(vararg elements: T): List<T> =
                if (elements.size > 0) elements.a() else emptyList()



        @JvmStatic
        public fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.n(destination: M): M {
            // A later pair with the same key overwrites an earlier one.
            for ((k, v) in this) destination.put(k, v)
            return destination
        }

        @JvmStatic
        public fun <K, V> g(vararg pairs: Pair<K, V>): Map<K, V> =
                if (pairs.size > 0) LinkedHashMap<K, V>(pairs.size).apply { for ((k, v) in pairs) put(k, v) } else emptyMap()

        @JvmStatic
        public fun <T> h(vararg values: T): List<T> {
            return when {
                values.size == 0 -> {
                    arrayListOf()
                }
                else -> {
                    ArrayList<T>(values.asList())
                }
            }
        }


        @JvmStatic
        public fun <T> m(iterable: Iterable<T>): List<T> {
            if (iterable is Collection) {
                // Empty and single-element collections get compact lists; larger ones are copied.
                return when (iterable.size) {
                    0 -> emptyList()
                    1 -> listOf(if (iterable is List<T>) iterable[0] else iterable.iterator().next())
                    else -> iterable.p()
                }
            }
            // Other iterables are gathered first, then shrunk by i when size is 0 or 1.
            return iterable.o().i()
        }

        @JvmStatic
        public fun <T> Iterable<T>.o(): List<T> {
            if (this is Collection<T>)
                return this.p()
            return l(ArrayList<T>())
        }

        @JvmStatic
        public fun <T, C : MutableCollection<in T>> Iterable<T>.l(result: C): C {
            for (item in this)
                result.add(item)
            return result
        }

        @JvmStatic
        public fun <T> List<T>.i(): List<T> = when (size) {
            0 -> emptyList()
            1 -> listOf(this[0])
            else -> this
        }

        @JvmStatic
        public fun <T> MutableList<T>.j(predicate: (T) -> Boolean): Boolean {
            // Compacts kept elements forward in one pass, then trims the tail. Example: dropping
            // evens from [1,2,3,4] writes 1,3 to slots 0,1, then removes indices 3 and 2.
            return if (this is RandomAccess) {
                var writeIndex = 0
                for (readIndex in 0..d()) {
                    val element = this[readIndex]
                    if (!predicate(element)) {
                        if (writeIndex != readIndex)
                            this[writeIndex] = element
                        writeIndex++
                    }
                }
                if (writeIndex < size) {
                    // Removing from the end avoids shifting elements on each removeAt.
                    for (removeIndex in d() downTo writeIndex)
                        removeAt(removeIndex)
                    true
                } else {
                    false
                }
            } else {
                // Iterator removal avoids slow index access on non-random-access lists.
                var result = false
                val iterator = iterator()
                while (iterator.hasNext()) {
                    if (predicate(iterator.next())) {
                        iterator.remove()
                        result = true
                    }
                }
                result
            }
        }

        @JvmStatic
        public fun <T> Array<T>.k(comparator: Comparator<in T>) {
            // Arrays.sort on objects is stable; lists of fewer than two elements skip it.
            if (size > 1) Arrays.sort(this, comparator)
        }

        @JvmStatic
        public fun <T> Collection<T>.p(): List<T> {
            // Always a new, mutable ArrayList, even for an empty input.
            return ArrayList<T>(this)
        }
    }
}
