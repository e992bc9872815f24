/*
 * Turns exceptions into text, either as the location of the top stack frame or as the full printed
 * stack trace.
 */
package com.alnoro.wrenda.commonlibrary.tools.support;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class ExceptionUtils {
    public static String getExceptionLocationInfo (Exception ex) {
        if (ex == null) {
            return null;
        }

        StackTraceElement[] stackTrace = ex.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            // Element 0 is the innermost frame of the recorded trace. The result reads like
            // "lineNumber = 42 method = run class = a.B", and the line number can be negative when
            // it is not available.
            StackTraceElement element = stackTrace[0];
            StringBuilder builder = new StringBuilder();
            builder.append("lineNumber").append(" = ").append(element.getLineNumber()).append(" ");
            builder.append("method").append(" = ").append(element.getMethodName()).append(" ");
            builder.append("class").append(" = ").append(element.getClassName());
            return builder.toString();
        }
        // An exception with an empty stack trace gives null, the same as a null exception.
        return null;
    }

    public static String getStacktraceStr(Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            // A null throwable skips printing and returns null. Both writers are closed in finally
            // on every path, after the trace text has already been taken.
            if (throwable != null) {
                throwable.printStackTrace(printWriter);
                return stringWriter.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(printWriter);
            IOUtils.closeQuietly(stringWriter);
        }
        return null;
    }
}
