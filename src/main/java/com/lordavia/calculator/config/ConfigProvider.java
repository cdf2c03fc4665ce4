/*
 * Empty abstract base that ConfigManager extends.
 */
package com.lordavia.calculator.config;

public abstract class ConfigProvider {

}
