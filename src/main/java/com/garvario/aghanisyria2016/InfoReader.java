package com.garvario.aghanisyria2016;

/**
 * The reader an InfoHolder (a track's title, album, artist, year and entries) belongs to. Only the
 * type is needed: InfoHolder's constructor takes it, and nothing reads tags through it yet.
 */
final class InfoReader
{
}
