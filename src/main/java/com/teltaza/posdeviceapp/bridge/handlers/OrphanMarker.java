package com.teltaza.posdeviceapp.bridge.handlers;

/** Marqueur d'une tentative de paiement (attemptId, saleNum, idStation, instant) sérialisé en
 *  chaîne : 4 champs séparés par \u0001. Un décodage impossible retourne null. */
final class OrphanMarker {
    final String attemptId;
    final String saleNum;
    final int idStation;
    final long at;

    private OrphanMarker(String attemptId, String saleNum, int idStation, long at) {
        this.attemptId = attemptId;
        this.saleNum = saleNum;
        this.idStation = idStation;
        this.at = at;
    }

    static String encode(String attemptId, String saleNum, int idStation, long at) {
        return (attemptId == null ? "" : attemptId) + "\u0001"
                + (saleNum == null ? "" : saleNum) + "\u0001"
                + idStation + "\u0001" + at;
    }

    /**  @return null si la chaîne stockée est absente ou corrompue. */
    static OrphanMarker decode(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String[] parts = raw.split("\u0001", -1);
        if (parts.length != 4) return null;
        try {
            String attemptId = parts[0].isEmpty() ? null : parts[0];
            String saleNum = parts[1].isEmpty() ? null : parts[1];
            int idStation = Integer.parseInt(parts[2]);
            long at = Long.parseLong(parts[3]);
            return new OrphanMarker(attemptId, saleNum, idStation, at);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
