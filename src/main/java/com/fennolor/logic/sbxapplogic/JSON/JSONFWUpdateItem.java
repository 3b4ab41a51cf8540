package com.fennolor.logic.sbxapplogic.JSON;

/** A firmware update offered by the update server, as JSONHelper keeps it. Nothing reads its details yet. */
public class JSONFWUpdateItem
{
}
