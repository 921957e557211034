package work

import app.tasks.TaskContext
import exec.SerialExecutor

// The upload task's context, with the serial executor its store work runs on.
class ExecutorHost(val executor: SerialExecutor) : TaskContext(12)
