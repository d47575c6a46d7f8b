/*
 * Builds log codes as "MOF" plus a zero-padded four-digit number. A constant with an explicit
 * start value opens a group, and each constant without one takes the next number after its
 * predecessor. Numbering depends on constants being built in declaration order and registering
 * themselves in a shared list.
 */
package de.vw.exam.server.mbean.renewsign.util;

import de.vw.exam.server.shared.common.log.ILogCode;

import java.util.ArrayList;
import java.util.List;

public enum LogCode implements ILogCode {
    // @formatter:off
    // GROUP Debug
        DBG(0),
    // GROUP Logmessages ( from 100 )
        BASE_RENEW(100),
            INFO_RENEW_REGISTER,
            INFO_RENEW_UNREGISTER,
            INFO_RENEW_TELL_STATE,
            WARN_RENEW,
            ERR_RENEW,
            ERR_RENEW_START_GENERATE,
            ERR_RENEW_STATE,
            ERR_RENEW_GET_FAILED_ELEMENTS,
            ERR_RENEW_REMOVE_FAILED_ELEMENTS,
            ERR_RENEW_RESET_STATE,
    ;
    // @formatter:on
    private interface Helper {
        /**
         * Kept in a nested interface because enum constructors may not read the enum's own static
         * fields.
         */
        final List<LogCode> VALUES = new ArrayList<LogCode>(100);
    }

    /**
     * Prefix to be used for the enumeration
     */
    public final static String PREFIX = "MOF";

    private final static String FORMAT = "%04d";

    private final String code;

    private final int startValue;

    private final int baseOrdinal;

    // Continues the numbering of the group started by the nearest preceding constant with an explicit start value
    private LogCode() {
        LogCode predecessor = Helper.VALUES.get(ordinal() - 1);
        this.startValue = predecessor.startValue;
        this.baseOrdinal = predecessor.baseOrdinal;
        // For example, ERR_RENEW has ordinal 6 and base ordinal 1 with start 100, giving 6 - 1 +
        // 100 = 105, or "MOF0105".
        int value = ordinal() - this.baseOrdinal + this.startValue;
        this.code = this.calculateInitialCode(value);
    }

    private LogCode(int startValue) {
        this.startValue = startValue;
        this.baseOrdinal = ordinal();
        this.code = this.calculateInitialCode(startValue);
    }

    private String calculateInitialCode(int value) {
        // Adding at the ordinal works only because each earlier constant has already been added.
        Helper.VALUES.add(ordinal(), this);

        return PREFIX + String.format(FORMAT, value);
    }

    @Override
    public String code() {

        return code;
    }

}
