package com.fenvimex.jlengine;

/**
 * Output sink for DebugTrace. Each method matches one of its four levels.
 */
interface IDebugPrinter
{
    /**
     * エラーデバッグ用メッセージ出力
     * @param strMsg
     */
    public void err(String strMsg);

    public void warning(String strMsg);

    /**
     * デバッグ用メッセージ出力
     * @param strMsg
     */
    public void info(String strMsg);

    /**
     * デバッグ用メッセージ出力
     * @param strMsg
     */
    public void log(String strMsg);

}
