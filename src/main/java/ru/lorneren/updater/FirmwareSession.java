/*
 * Adds line listening, input clearing and closing to the YMODEM transport.
 */
package ru.lorneren.updater;

interface FirmwareSession extends YmodemTransfer.Transport {
    void setLineListener(LineAssembler.Listener listener);

    @Override
    boolean isOpen();

    void clearInput();

    void close();
}
