/**
 * Times key repeats against System.currentTimeMillis. The first poll starts the deadline. Until it
 * passes, poll returns the count when repeating and countable, and -1 otherwise. Once the deadline
 * passes, a repeating timer adds one to the count, restarts the deadline and returns the new
 * count; a one-shot timer returns 0 once and -2 after that. reset clears the count and restarts
 * the timer.
 */
public final class KeyRepeater {
   private boolean firstPoll = true;
   private boolean repeating;
   private long deadline;
   private long interval;
   private int count;
   private boolean expired;
   private boolean countable;

   public KeyRepeater(boolean repeating, long interval) {
      this(repeating, true, interval);
   }

   public KeyRepeater(boolean repeating, boolean countable, long interval) {
      this.repeating = repeating;
      this.interval = interval;
      this.countable = countable;
   }

   public final int poll() {
      if(this.expired) {
         return -2;
      } else {
         if(this.firstPoll) {
            this.deadline = System.currentTimeMillis() + this.interval;
            this.firstPoll = false;
         } else if(System.currentTimeMillis() > this.deadline) {
            if(this.repeating) {
               this.deadline = System.currentTimeMillis() + this.interval;
               return ++this.count;
            }

            this.expired = true;
            return 0;
         }

         return this.repeating && this.countable?count:-1;
      }
   }

   public final void reset() {
      this.count = 0;
      this.firstPoll = true;
      this.expired = false;
      this.poll();
   }
}
