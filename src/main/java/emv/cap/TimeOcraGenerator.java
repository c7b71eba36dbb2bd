/*
 * Derives the OCRA counter from time instead of a stored sequence: it is the number of whole
 * TSTP-second steps since TVAR. The seconds until the next step are handed back through the same
 * params table as TIMELEFT.
 */
package emv.cap;

import java.util.Hashtable;

import tokens.TimeKeyToken;

public final class TimeOcraGenerator extends OcraGenerator {
    public final String timeBase;
    public final String timeStep;

    public TimeOcraGenerator(TimeKeyToken dualKey) {
        super(dualKey);
        this.timeBase = dualKey.get("TVAR");
        this.timeStep = dualKey.get("TSTP");
    }

    @Override
    public final String generateOtp(Hashtable params) {
        String timeParam = (String) params.get("time");
        long offset = 0;
        // DLTA is applied only when no explicit time is given; a missing or non-numeric value
        // counts as 0.
        if (timeParam == null) {
            try {
                String deltaStr = (String) params.get("DLTA");
                long delta = Long.parseLong(deltaStr);
                offset = delta;
            } catch (Exception ex) {
                offset = 0;
            }
        }
        // Example: time 1000000 ms with base 0 and step 30 gives 1000 s, counter 33 (0x21) and
        // TIMELEFT 34 * 30 - 1000 = 20; a step of 0 throws ArithmeticException.
        long currentTime = timeParam == null ? System.currentTimeMillis() : Long.parseLong(timeParam);
        long adjustedMillis = currentTime + offset;
        long elapsedSeconds = adjustedMillis / 1000;
        long base = Long.parseLong(this.timeBase);
        long step = Long.parseLong(this.timeStep);
        long counterValue = (elapsedSeconds - base) / step;
        this.counter = Long.toString(counterValue, 16);
        this.counter = takeSuffix(this.counter, zeroBlock);
        int timeLeft = (int) (((counterValue + 1) * step + base) - elapsedSeconds);
        params.put("TIMELEFT", "" + timeLeft);
        return super.generateOtp(params);
    }

    @Override
    public final void incrementCounter() {
        // CTR_ is left alone because the counter comes from the clock; only an existing UCTR count
        // is raised by one.
        String ucounter = this.store.get("UCTR");
        if (ucounter != null) {
            long cnt = Long.parseLong(this.store.get("UCTR")) + 1;
            this.store.put("UCTR", String.valueOf(cnt));
        }
    }
}
