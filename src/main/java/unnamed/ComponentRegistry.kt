/*
 * Keeps registered objects in insertion order and returns the first one that is an instance of the
 * requested type, or null.
 */
package unnamed

class ComponentRegistry {

    private val items = mutableListOf<Any>()

    fun register(o: Any) {
        items.add(o)
    }

    fun <T: BaseModel<*>> findByType(type: Class<T>): T? {
        for (other in items) {
            if (type.isInstance(other)) {
                @Suppress("UNCHECKED_CAST")
                return other as T
            }
        }
        return null
    }
}
