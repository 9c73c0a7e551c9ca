package app.zenvavan.android

// Error callback bound to the service: reports a failed task.
class TaskFailedCallback(private val bridge: BridgeService) : (String, Throwable) -> Unit {
    /**
     * Only forwards the task name and error to the service's taskFailed.
     */
    override fun invoke(task: String, error: Throwable) {
        bridge.taskFailed(task, error)
    }
}
