/*
 * Callbacks for conversion, first download, download failure and button click events.
 */
package com.evrobex.soundloadercolor.inter;

public interface EventListener {

    void eventConversion(String inputUrl);
    void eventDownloadFail();
    void eventFirstDownload(String inputUrl);
    void eventButtonClick(String buttonName);
}
