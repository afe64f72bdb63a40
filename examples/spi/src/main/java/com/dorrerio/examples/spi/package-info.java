/**
 * The SPI example: the platform's part for the SPI plug-in (see SpiExample).
 */
package com.dorrerio.examples.spi;
