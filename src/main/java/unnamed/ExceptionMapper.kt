package unnamed

abstract class ExceptionMapper {
    /**
     * Returns a function that turns a throwable of class key into another throwable, or returns null
     * when it cannot make one.
     */
    abstract fun createExceptionMapper(key: Class<out Throwable>): (Throwable) -> Throwable?
}
