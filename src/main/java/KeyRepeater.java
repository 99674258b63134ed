/**
 * Timer polled each frame that reports when an interval has passed, once or repeatedly.
 */
public final class KeyRepeater {
   private boolean started = true;
   private boolean repeating;
   private long deadline;
   private long interval;
   private int count;
   private boolean expired;
   private boolean countable;

   public KeyRepeater(boolean b, long time) {
      this(b, true, time);
   }

   public KeyRepeater(boolean infinity, boolean milis, long time) {
      this.repeating = infinity;
      this.interval = time;
      this.countable = milis;
   }

   public final int poll() {
      if(this.expired) {
         // -2 means a one-shot timer has already fired.
         return -2;
      } else {
         if(this.started) {
            // The first poll only arms the deadline; timing starts here, not at construction.
            this.deadline = System.currentTimeMillis() + this.interval;
            this.started = false;
         } else if(System.currentTimeMillis() > this.deadline) {
            if(this.repeating) {
               this.deadline = System.currentTimeMillis() + this.interval;
               // Returns the number of intervals elapsed, starting at 1.
               return ++this.count;
            }

            this.expired = true;
            return 0;
         }

         // -1 means not yet due, unless counting is on, then the current count.
         return this.repeating && this.countable?count:-1;
      }
   }

   public final void reset() {
      this.count = 0;
      this.started = true;
      this.expired = false;
      // Re-arms the deadline at once so timing restarts from this call.
      this.poll();
   }
}
