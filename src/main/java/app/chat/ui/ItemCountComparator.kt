package app.chat.ui

import app.model.tag.Reaction

// orders reactions by their number of users, largest first
class ItemCountComparator<T>: Comparator<T> {
    /**
     * Every element must be a Reaction, or the cast throws. Equal counts compare as 0.
     */
    override fun compare(first: T, second: T): Int = compareValues((second as Reaction).users.size, (first as Reaction).users.size)
}
