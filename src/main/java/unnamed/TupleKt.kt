package unnamed

// 创建一个 Pair<A, B>，其中 this 是第一个元素，that 是第二个元素
infix fun <A, B> A.createPair(that: B): Pair<A, B> {
    // Behaves like the standard library's to, e.g. 1 createPair "a".
    return Pair(this, that)
}

// 将一个 Pair 转换为一个包含两个元素的 List
fun <T> Pair<T, T>.pairToList(): List<T> {
    return listOf(this.first, this.second)
}

// 将一个 Triple 转换为一个包含三个元素的 List
fun <T> Triple<T, T, T>.tripleToList(): List<T> {
    return listOf(this.first, this.second, this.third)
}
