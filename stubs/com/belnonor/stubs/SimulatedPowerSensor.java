/*
 * Holds the sensor's settings in fields that execute changes one command at a time, and computes
 * every answer from those fields and from the input power set by the test. Its public instance
 * methods are synchronized on the sensor. A started measurement ends only when a later call runs
 * update after its time is over; update then stores the result and, if the NTR mask has bit 2 set,
 * sets the event bit.
 */
package com.belnonor.stubs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for an RF power sensor, which is a device and is not rebuilt here: a plain simulated
 * SCPI instrument. It keeps the settings that it is sent and computes every answer from them and
 * from the input power that it is given. HiSlipSensorServer and UsbSensors carry its commands and
 * answers; a value out of range is refused through the error queue (SYST:ERR?) and the kept value
 * stays on the query.
 */
public class SimulatedPowerSensor {
    /** Zeroing fails above this input power (W). */
    static final double ZERO_LIMIT = 1e-7;
    /** Relative noise of one reading. */
    private static final double NOISE = 0.01;
    private static final double MAX_MEASURE_TIME = 0.2;

    private final String identity;
    private boolean traceSupported = true;
    private double inputPower;
    private final String[] spdList = {"1:NONE", "2:ATT10DB"};
    private final double[] spdLossDb = {0, 10};

    private double frequency, aperture, dutyCycle, offset, nsr, mtime, rutime;
    private boolean dutyCycleOn, offsetOn, averageOn, averageAuto, spdOn;
    private int averageCount, spdSelected, tracePoints, traceAverageCount;
    private double traceTime, triggerLevel, triggerDelay, dropoutTime, triggerHysteresis;
    private String triggerSource, function, averageTcon, traceTcon, autoType;
    private int ntr, ptr, event;
    private boolean measuring, triggered;
    private long measureEnd;
    /** How long zeroing takes (ms); *OPC? answers once it is over. */
    private long zeroTime, zeroEnd;
    private String result;
    private final Deque<String> errors = new ArrayDeque<String>();

    /**
     * @param identity the *IDN? reply, e.g. "ROHDE&amp;SCHWARZ,NRP-Z81,101234,02.50"
     * @param inputPower the power at the sensor input in W
     */
    public SimulatedPowerSensor(String identity, double inputPower) {
        this.identity = identity;
        this.inputPower = inputPower;
        reset();
    }

    public synchronized void setInputPower(double watt) {
        inputPower = watt;
    }

    public synchronized void setZeroTime(long millis) {
        zeroTime = millis;
    }

    /** A sensor without trace mode refuses SENS:FUNC "XTIM:POW". */
    public synchronized void setTraceSupported(boolean supported) {
        traceSupported = supported;
    }

    private void reset() {
        frequency = 1e9;
        aperture = 0.02;
        dutyCycle = 1;
        offset = 0;
        dutyCycleOn = offsetOn = spdOn = false;
        averageOn = averageAuto = true;
        averageCount = 4;
        nsr = 0.01;
        mtime = 4;
        rutime = 0.1;
        autoType = "RES";
        averageTcon = traceTcon = "REP";
        spdSelected = 1;
        tracePoints = 260;
        traceTime = 0.01;
        traceAverageCount = 1;
        triggerLevel = 1e-6;
        triggerDelay = 0;
        dropoutTime = 0;
        triggerHysteresis = 0;
        triggerSource = "IMM";
        function = "POW:AVG";
        measuring = triggered = false;
        result = null;
    }

    /** Runs one program message; each query adds its answer, without line end, to the list. */
    public synchronized List<String> execute(String message) {
        List<String> answers = new ArrayList<String>();
        // Each unit after a semicolon is parsed from the root here, and a semicolon inside a
        // quoted string also splits the message. In SCPI, a unit without a leading colon continues
        // the previous header's path.
        for (String unit : message.trim().split(";")) {
            unit = unit.trim();
            if (unit.length() > 0) {
                String answer = executeUnit(unit);
                if (answer != null) answers.add(answer);
            }
        }
        return answers;
    }

    public synchronized int errorCount() {
        return errors.size();
    }

    public synchronized void clearErrors() {
        errors.clear();
    }

    /** True while a started measurement has not ended, e.g. a trace that waits for its trigger. */
    public synchronized boolean isMeasuring() {
        update();
        return measuring;
    }

    /** The result of the last measurement, as FETCH? gives it. */
    public synchronized String fetch() {
        update();
        return result != null ? result : compute();
    }

    public synchronized boolean isTraceMode() {
        return function.equals("XTIM:POW");
    }

    /** Reduces each node of a header to its SCPI short form, e.g. "sense:Frequency" to "SENS:FREQ". */
    static String shortForm(String header) {
        StringBuilder key = new StringBuilder();
        for (String node : header.toUpperCase(Locale.ROOT).replace("?", "").split(":")) {
            if (node.isEmpty()) continue;
            // Any node longer than four characters is cut down, so "FREQX" passes here as FREQ. A
            // SCPI instrument accepts only the exact short or long form, and numeric suffixes are
            // not removed here.
            if (node.length() > 4 && !node.startsWith("*")) {
                node = "AEIOU".indexOf(node.charAt(3)) >= 0 ? node.substring(0, 3) : node.substring(0, 4);
            }
            if (key.length() > 0) key.append(':');
            key.append(node);
        }
        return key.toString();
    }

    private String executeUnit(String unit) {
        int space = unit.indexOf(' ');
        String header = space < 0 ? unit : unit.substring(0, space);
        String arg = space < 0 ? "" : unit.substring(space + 1).trim();
        boolean query = header.endsWith("?");
        String key = shortForm(header);
        update();
        switch (key) {
            // *IDN, SYST:ERR and FETC answer here even without the question mark, where SCPI
            // defines them only as queries.
            case "*IDN": return identity;
            case "*RST": reset(); return null;
            case "*CLS": errors.clear(); event = 0; return null;
            case "*OPC": if (query) awaitZero(); return query ? "1" : null;
            case "SYST:ERR": return errors.isEmpty() ? "0,\"No error\"" : errors.poll();
            case "SYST:INFO": return systemInfo();
            case "SYST:MINP": return number(minPower());
            case "SYST:RUT": if (!query) rutime = set(arg, 0, 10, rutime); return query ? number(rutime) : null;
            case "STAT:OPER:MEAS:NTR": if (!query) ntr = (int) set(arg, 0, 32767, ntr); return query ? String.valueOf(ntr) : null;
            case "STAT:OPER:MEAS:PTR": if (!query) ptr = (int) set(arg, 0, 32767, ptr); return query ? String.valueOf(ptr) : null;
            case "STAT:OPER:MEAS:EVEN": int value = event; event = 0; return String.valueOf(value);
            case "SENS:FREQ": if (!query) frequency = set(arg, 10e6, 18e9, frequency); return query ? number(frequency) : null;
            case "SENS:POW:AVG:APER": if (!query) aperture = set(arg, 1e-5, 1, aperture); return query ? number(aperture) : null;
            case "SENS:CORR:DCYC": if (!query) dutyCycle = set(arg, 0, 100, dutyCycle); return query ? number(dutyCycle) : null;
            case "SENS:CORR:DCYC:STAT": if (!query) dutyCycleOn = onOff(arg); return query ? bool(dutyCycleOn) : null;
            case "SENS:CORR:OFFS": if (!query) offset = set(arg, -200, 200, offset); return query ? number(offset) : null;
            case "SENS:CORR:OFFS:STAT": if (!query) offsetOn = onOff(arg); return query ? bool(offsetOn) : null;
            case "SENS:CORR:SPD:LIST": return spdListAnswer();
            case "SENS:CORR:SPD:SEL": if (!query) spdSelected = (int) set(arg, 1, spdList.length, spdSelected); return query ? String.valueOf(spdSelected) : null;
            case "SENS:CORR:SPD:STAT": if (!query) spdOn = onOff(arg); return query ? bool(spdOn) : null;
            case "SENS:FUNC":
                if (query) return "\"" + function + "\"";
                String name = arg.replace("\"", "").toUpperCase(Locale.ROOT);
                if (name.equals("POW:AVG") || (name.equals("XTIM:POW") && traceSupported)) function = name;
                else error(-224, "Illegal parameter value");
                return null;
            case "SENS:AVER:COUN": if (!query) { averageCount = (int) set(arg, 1, 1048576, averageCount); averageAuto = false; } return query ? String.valueOf(effectiveAverageCount()) : null;
            case "SENS:AVER:COUN:AUTO": if (!query) averageAuto = onOff(arg); return query ? bool(averageAuto) : null;
            case "SENS:AVER:COUN:AUTO:TYPE": autoType = arg.toUpperCase(Locale.ROOT); return null;
            case "SENS:AVER:COUN:AUTO:NSR": if (!query) nsr = set(arg, 0, 1, nsr); return query ? number(nsr) : null;
            case "SENS:AVER:COUN:AUTO:MTIM": if (!query) mtime = set(arg, 0, 999, mtime); return query ? number(mtime) : null;
            case "SENS:AVER:STAT": if (!query) averageOn = onOff(arg); return query ? bool(averageOn) : null;
            case "SENS:AVER:TCON": averageTcon = arg.toUpperCase(Locale.ROOT); return null;
            case "SENS:AVER:RES": return null;
            case "SENS:TRAC:POIN": if (!query) tracePoints = (int) set(arg, 1, 8192, tracePoints); return query ? String.valueOf(tracePoints) : null;
            case "SENS:TRAC:TIME": if (!query) traceTime = set(arg, 1e-7, 1, traceTime); return query ? number(traceTime) : null;
            case "SENS:TRAC:AVER:COUN": if (!query) traceAverageCount = (int) set(arg, 1, 65536, traceAverageCount); return query ? String.valueOf(traceAverageCount) : null;
            case "SENS:TRAC:AVER:TCON": traceTcon = arg.toUpperCase(Locale.ROOT); return null;
            case "TRIG:HYST": if (!query) triggerHysteresis = set(arg, 0, 10, triggerHysteresis); return query ? number(triggerHysteresis) : null;
            case "TRIG:SOUR": if (!query) triggerSource = arg.toUpperCase(Locale.ROOT); return query ? triggerSource : null;
            case "TRIG:LEV": if (!query) triggerLevel = set(arg, 1e-8, 0.2, triggerLevel); return query ? number(triggerLevel) : null;
            case "TRIG:DEL": if (!query) triggerDelay = set(arg, -5, 10, triggerDelay); return query ? number(triggerDelay) : null;
            case "TRIG:DTIM": if (!query) dropoutTime = set(arg, 0, 10, dropoutTime); return query ? number(dropoutTime) : null;
            case "TRIG:IMM":
                if (measuring && !triggered) startMeasuring(true);
                return null;
            case "INIT":
            case "INIT:IMM":
                startMeasuring(!isTraceMode() || triggerSource.equals("IMM") || inputPower >= triggerLevel);
                return null;
            case "ABOR": measuring = triggered = false; return null;
            case "CAL:ZERO:AUTO":
                measuring = triggered = false;
                zeroEnd = System.currentTimeMillis() + zeroTime;
                if (inputPower > ZERO_LIMIT) error(-240, "Zeroing failed, signal at input");
                return null;
            case "FETC": return fetch();
            default:
                error(-113, "Undefined header");
                return null;
        }
    }

    /** Waits, without holding the sensor, until a running zeroing is over. */
    private void awaitZero() {
        try {
            for (long left; (left = zeroEnd - System.currentTimeMillis()) > 0; ) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startMeasuring(boolean trigger) {
        measuring = true;
        triggered = trigger;
        double duration = isTraceMode() ? traceTime * traceAverageCount : 2 * aperture * effectiveAverageCount();
        measureEnd = System.currentTimeMillis() + (long) (Math.min(duration, MAX_MEASURE_TIME) * 1000);
    }

    /** Ends a triggered measurement whose time is over; the falling measuring bit sets the event. */
    private void update() {
        if (measuring && triggered && System.currentTimeMillis() >= measureEnd) {
            measuring = triggered = false;
            result = compute();
            if ((ntr & 2) != 0) event |= 2;
        }
    }

    /** The factor from input power to shown power: S-parameter, offset and duty cycle. */
    private double correction() {
        double factor = 1;
        if (spdOn) factor *= Math.pow(10, spdLossDb[spdSelected - 1] / 10);
        if (offsetOn) factor *= Math.pow(10, offset / 10);
        if (dutyCycleOn && dutyCycle > 0) factor /= dutyCycle / 100;
        return factor;
    }

    private String compute() {
        double p = inputPower * correction();
        if (!isTraceMode()) return number(p);
        // a pulse over the middle half of the trace, moved by the trigger delay, 30 dB above the rest
        StringBuilder trace = new StringBuilder();
        for (int i = 0; i < tracePoints; i++) {
            double t = i * traceTime / tracePoints + triggerDelay;
            boolean pulse = t >= traceTime / 4 && t < traceTime * 3 / 4;
            if (i > 0) trace.append(',');
            trace.append(number(pulse ? p : p * 1e-3));
        }
        return trace.toString();
    }

    private int effectiveAverageCount() {
        if (!averageOn) return 1;
        if (!averageAuto) return averageCount;
        // as many readings as the noise ratio asks for, within the time limit
        int needed = (int) Math.ceil(Math.pow(NOISE / Math.max(nsr, 1e-6), 2));
        int limit = (int) Math.max(1, mtime / (2 * aperture));
        return Math.max(1, Math.min(needed, limit));
    }

    private double minPower() {
        return 1e-9 * correction();
    }

    private String systemInfo() {
        String[] id = identity.split(",");
        return "Manufacturer:" + id[0] + "\n"
                + "Type:" + (id.length > 1 ? id[1] : "") + "\n"
                + "Serial:" + (id.length > 2 ? id[2] : "") + "\n"
                + "Firmware:" + (id.length > 3 ? id[3] : "") + "\n"
                + "Frequency:" + number(frequency) + "\n"
                + "Function:" + function + "\n"
                + "SPD Mnemonic:" + spdList[spdSelected - 1].substring(2) + "\n";
    }

    private String spdListAnswer() {
        StringBuilder list = new StringBuilder();
        for (String entry : spdList) {
            if (list.length() > 0) list.append(',');
            list.append('"').append(entry).append('"');
        }
        return list.toString();
    }

    private double set(String arg, double min, double max, double old) {
        try {
            // Double.parseDouble takes no unit suffix and no MIN, MAX or DEF. So "1 GHz" or "MAX"
            // gives a data type error here, unlike SCPI numeric parameters.
            double v = Double.parseDouble(arg);
            if (v < min || v > max) {
                error(-222, "Data out of range");
                return old;
            }
            return v;
        } catch (NumberFormatException e) {
            error(-104, "Data type error");
            return old;
        }
    }

    private boolean onOff(String arg) {
        // Only "ON" or "1" give true, and any other text gives false without an error. A SCPI
        // boolean also takes any nonzero number as ON and flags an unknown word.
        return arg.equalsIgnoreCase("ON") || arg.equals("1");
    }

    private void error(int code, String text) {
        errors.add(code + ",\"" + text + "\"");
    }

    private static String bool(boolean b) {
        return b ? "1" : "0";
    }

    private static String number(double d) {
        return String.format(Locale.ROOT, "%.6e", d);
    }
}
