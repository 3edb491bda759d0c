package com.ixrivia.afplib;

/**
 * An object written into the AFP data stream, such as a {@link PageDecorator}.
 */
public interface IAfp {
}
