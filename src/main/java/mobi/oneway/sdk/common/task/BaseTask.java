package mobi.oneway.sdk.common.task;

/**
 * A task run on the SDK's executor: run() calls execute(), and whatever it throws goes to
 * onError().
 */
public abstract class BaseTask implements Runnable {

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable throwable) {
            onError(throwable);
        }
    }

    protected abstract void execute() throws Exception;

    protected abstract void onError(Throwable error);
}
