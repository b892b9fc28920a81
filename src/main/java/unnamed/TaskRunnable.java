/*
 * Adapts a TooltipCompatHandler to Runnable, so each run() call invokes its runTask().
 */
package unnamed;

public class TaskRunnable implements Runnable {

	public final TooltipCompatHandler task;
	
	public TaskRunnable(TooltipCompatHandler runnable) {
		task = runnable;
	}
	
	@Override
	public void run() {
		this.task.runTask();
	}
	

}
