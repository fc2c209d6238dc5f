/*
 * Carries the chosen export format; its constant names are the exact strings ExportExample accepts
 * as the third argument.
 */
package io.pelvilin.equation.export;

public class ExportOptions {

    /**
     * HTML and JSON export into a directory, TEXT into a single file.
     */
    public enum ExportType {
        TEXT, JSON, HTML
    };
    private final ExportType exportType;

    public ExportOptions(ExportType exportType) {
        this.exportType = exportType;
    }

    public ExportType getExportType() {
        return exportType;
    }
}
