/*
 * Runs CommonApplet once from the command line: it initialises the applet, asks for ID card data
 * and prints every field. A null summary is treated as failure and shows getLastError; an empty
 * one means no device is connected. Otherwise rows split on IN_ROW_SEPARATOR are cards and their
 * columns are fields.
 */
package kz.prilano.tumarcsp.test;

import kz.prilano.tumarcsp.CommonApplet;

public class CommonAppletTest {

    public static void main(String[] args) {
        CommonApplet commonApplet = new CommonApplet();
        commonApplet.init();

        // Labels are matched to columns by position, so a row with more than six columns would
        // overrun this array.
        String[] idCardInformation =
                {"iin","number","lastName","firstName","middleName","birthDate"};

        String idCardSummary = commonApplet.getIdCardInfo();

        if (idCardSummary == null) {
            System.out.printf("getIdCardInfo last error: %s\n", commonApplet.getLastError());
            return;
        }

        if (idCardSummary.length() == 0) {
            System.out.printf("Устройства не подключены\n");
            return;
        }

        String[] listIdCard = idCardSummary.split(CommonApplet.IN_ROW_SEPARATOR);
        int idCardIndex = 0;

        for (String currentIdCard: listIdCard) {
            String[] infoList = currentIdCard.split(CommonApplet.IN_COLUMN_SEPARATOR);
            int infoIndex = 0;

            for (String infoValue: infoList) {
                System.out.printf("Id Card %d, %s: %s\n", idCardIndex, idCardInformation[infoIndex], infoValue);
                infoIndex++;
            }

            idCardIndex++;
        }
    }

}
