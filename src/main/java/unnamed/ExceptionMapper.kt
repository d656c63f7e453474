package unnamed

abstract class ExceptionMapper {
    /**
     * Returns a function that turns a throwable of class key into another throwable.
     */
    abstract fun createExceptionMapper(key: Class<out Throwable>): (Throwable) -> Throwable
}
