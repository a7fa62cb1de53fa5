package com.lorlavia.ble;

import java.util.UUID;

/**
 * Service and characteristic UUIDs of the sensor. V1, V2 and V3 are the sensor services of the
 * hardware generations (UartGattCallback tries them in that order); UART is the command channel,
 * with the alternative UART UUIDs declared in UartSensorManager as fallback.
 */
public final class BleUuids {

    private BleUuids() {
    }

    // UART command channel (Nordic UART Service layout: service, write/RX, notify/TX)
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    // V1: one characteristic per value
    public static final UUID V1_SERVICE_UUID = UUID.fromString("d8880001-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V1_VOC_UUID = UUID.fromString("d8880002-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V1_TEMPERATURE_UUID = UUID.fromString("d8880003-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V1_HUMIDITY_UUID = UUID.fromString("d8880004-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V1_STATUS_UUID = UUID.fromString("d8880005-bdaa-4211-bff6-eefeafa5b779");

    // V2: VOC, climate (humidity, temperature, pressure) and status (status, battery)
    public static final UUID V2_SERVICE_UUID = UUID.fromString("d8870001-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V2_VOC_UUID = UUID.fromString("d8870002-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V2_CLIMATE_UUID = UUID.fromString("d8870003-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V2_STATUS_UUID = UUID.fromString("d8870004-bdaa-4211-bff6-eefeafa5b779");

    // V3: as V2 plus particulate matter (PM1, PM2.5, PM10)
    public static final UUID V3_SERVICE_UUID = UUID.fromString("d8860001-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V3_VOC_UUID = UUID.fromString("d8860002-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V3_CLIMATE_UUID = UUID.fromString("d8860003-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V3_STATUS_UUID = UUID.fromString("d8860004-bdaa-4211-bff6-eefeafa5b779");
    public static final UUID V3_PM_UUID = UUID.fromString("d8860005-bdaa-4211-bff6-eefeafa5b779");
}
