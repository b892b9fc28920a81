/*
 * Turns the four RecyclerView.f callbacks into queued work on DefaultItemAnimator. Appearances go
 * to pendingAdditions at alpha 0, and disappearances that stay in place go to pendingRemovals. A
 * change between two different holders becomes a ChangeInfo in pendingChanges, and any shift of
 * the (a, b) pair goes to the abstract animateMove. Each branch that queues work casts this to
 * DefaultItemAnimator, so a subclass of another type throws ClassCastException there. The
 * dispatch*Finished methods pass the holder to a's a(...) when a is set and do nothing when it is
 * null.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base item animator that turns appearance, disappearance, persistence and change events into the
 * add, remove, move and change operations of {@link DefaultItemAnimator}.
 */
public abstract class ItemAnimatorBase extends RecyclerView.f {

    /**
     * Whether change animations are supported.
     */
    public boolean supportsChanges = true;

    @Override
    public boolean a(RecyclerView.x viewHolder, RecyclerView.f.c preInfo, RecyclerView.f.c postInfo) {
        // With a null preInfo, or with equal (a, b) pairs on both sides, the holder takes the add
        // path below instead of a move.
        if (preInfo != null) {
            if ((preInfo.a != postInfo.a || preInfo.b != postInfo.b)) {
                return animateMove(viewHolder, preInfo.a, preInfo.b, postInfo.a, postInfo.b);
            }
        }

        DefaultItemAnimator animator = (DefaultItemAnimator) this;

        animator.resetAnimation(viewHolder);
        viewHolder.b.setAlpha(0);
        animator.pendingAdditions.add(viewHolder);
        return true;
    }

    @Override
    public boolean b(RecyclerView.x viewHolder, RecyclerView.f.c preInfo, RecyclerView.f.c postInfo) {
        final int fromLeft = preInfo.a;
        final int fromTop = preInfo.b;
        View view = viewHolder.b;
        // A null postInfo falls back to the view's current getLeft and getTop, so the target is
        // wherever the view sits now.
        final int toLeft = postInfo == null ? view.getLeft() : postInfo.a;
        final int toTop = postInfo == null ? view.getTop() : postInfo.b;

        // A holder whose i() is true, or whose pair does not change, is queued as a removal
        // instead of moved; for example (0, 120) to (0, 120) is a removal.
        if (viewHolder.i() || (fromLeft == toLeft && fromTop == toTop)) {
            DefaultItemAnimator animator = (DefaultItemAnimator) this;

            animator.resetAnimation(viewHolder);
            animator.pendingRemovals.add(viewHolder);
            return true;
        }

        // The view is laid out at the target with its current width and height before animateMove
        // gets both the old and the new pair.
        view.layout(toLeft, toTop, toLeft + view.getWidth(), toTop + view.getHeight());
        return animateMove(viewHolder, fromLeft, fromTop, toLeft, toTop);
    }

    @Override
    public boolean c(RecyclerView.x viewHolder, RecyclerView.f.c preInfo, RecyclerView.f.c postInfo) {
        // Equal pairs mean nothing moved. The holder is reported through a at once and false is
        // returned; a null a only skips the report.
        if (preInfo.a == postInfo.a && preInfo.b == postInfo.b) {
            // Nothing moved: report the animation as finished right away
            if (a == null)
                return false;
            ((RecyclerView.g)a).a(viewHolder);
            return false;
        }
        return animateMove(viewHolder, preInfo.a, preInfo.b, postInfo.a, postInfo.b);
    }

    public abstract boolean animateMove(RecyclerView.x item, int fromX, int fromY, int toX, int toY);

    public final void dispatchRemoveStarting(RecyclerView.x viewHolder) {
    }

    public final void dispatchRemoveFinished(RecyclerView.x viewHolder) {
        if (a == null)
            return;
        ((RecyclerView.g)a).a(viewHolder);
    }

    public final void dispatchAddStarting(RecyclerView.x viewHolder) {
    }

    public final void dispatchAddFinished(RecyclerView.x viewHolder) {
        if (a == null)
            return;
        ((RecyclerView.g)a).a(viewHolder);
    }

    public final void dispatchMoveStarting(RecyclerView.x viewHolder) {
    }

    public final void dispatchMoveFinished(RecyclerView.x viewHolder) {
        if (a == null)
            return;
        ((RecyclerView.g)a).a(viewHolder);
    }

    public final void dispatchChangeStarting(RecyclerView.x viewHolder, boolean oldItem) {
    }

    public final void dispatchChangeFinished(RecyclerView.x viewHolder, boolean oldItem) {
        if (a == null)
            return;
        ((RecyclerView.g)a).a(viewHolder);
    }

    @Override
    public boolean a(RecyclerView.x oldHolder, RecyclerView.x newHolder, RecyclerView.f.c preInfo, RecyclerView.f.c postInfo) {
        final int fromLeft = preInfo.a;
        final int fromTop = preInfo.b;
        final int toLeft;
        final int toTop;
        // When n() is true the target is set to the start, so only the old view's prior
        // translation is carried into the deltas.
        if (newHolder.n()) {
            toLeft = preInfo.a;
            toTop = preInfo.b;
        } else {
            toLeft = postInfo.a;
            toTop = postInfo.b;
        }

        DefaultItemAnimator animator = (DefaultItemAnimator) this;

        boolean result;
        if (oldHolder == newHolder) {
            // same holder: animate it as a move
            result = animator.animateMove(oldHolder, fromLeft, fromTop, toLeft, toTop);
        } else {
            final float prevTranslationX = oldHolder.b.getTranslationX();
            final float prevTranslationY = oldHolder.b.getTranslationY();
            final float prevAlpha = oldHolder.b.getAlpha();

            animator.resetAnimation(oldHolder);
            // The deltas subtract the old view's current translation. For fromLeft 10, toLeft 50
            // and translationX 5, deltaX is 35, and the new view starts at translationX -35, which
            // draws it at 15, where the old view was showing.
            int deltaX = (int) (toLeft - fromLeft - prevTranslationX);
            int deltaY = (int) (toTop - fromTop - prevTranslationY);
            // recover prev translation state after ending animation
            oldHolder.b.setTranslationX(prevTranslationX);
            oldHolder.b.setTranslationY(prevTranslationY);
            oldHolder.b.setAlpha(prevAlpha);
            // carry over translation values.
            animator.resetAnimation(newHolder);
            newHolder.b.setTranslationX(-deltaX);
            newHolder.b.setTranslationY(-deltaY);
            newHolder.b.setAlpha(0);

            DefaultItemAnimator.ChangeInfo changeInfo = new DefaultItemAnimator.ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);

            animator.pendingChanges.add(changeInfo);
            result = true;
        }

        return result;
    }

}
