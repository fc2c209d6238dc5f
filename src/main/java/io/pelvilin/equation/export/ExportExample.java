/*
 * Runs one export from the command line and prints the resulting status. args[2] must match an
 * ExportType name exactly, as valueOf throws IllegalArgumentException otherwise, and get() waits
 * until the export finishes.
 */
package io.pelvilin.equation.export;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;

import java.io.File;

/**
 * Exports the conversation of one recipient: arguments are the database file, the recipient id,
 * TEXT, JSON or HTML, and the destination.
 */
public class ExportExample {

    public static void main(String[] args) throws Exception {
        ExportService service = new ExportService(new EquationManager(args[0]));
        ExportOptions options = new ExportOptions(ExportOptions.ExportType.valueOf(args[2]));
        System.out.println(service.export(new RecipientKey(Long.parseLong(args[1])), options, new File(args[3])).get());
    }
}
