package app.sync

// A unit of store work run by exec.SerialExecutor, one at a time.
interface GuardedTask {
    fun execute(): Any?
}
