/*
 * Spells a positive amount below a thousand million as words taken from the static arrays: a
 * millions group, a thousands group, the units with a currency word, then the fraction in
 * hundredths with a fils word. NumToStr splits the amount into those groups, appends unit words
 * and joiners, and calls NumToStr1 to spell a group count from 0 to 999 onto the running string.
 */
package com.belsanex.app;

public class SpelNumber {
    /**
     * Indexed directly by values 1 to 12 in NumToStr1; ahad2 is indexed by the units digit of
     * values 13 to 99, and its entry 10 is the word appended after every value from 11 to 19.
     */
    static String[] ahad = { "", "واحد", "إثنين", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", " ثمانية", " تسعة",
            " عشرة", " أحد", " اثنى" };
    static String[] ahad2 = { "", "واحد", "إثنين", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", " عشر",
            " أحد", " اثنى" };
    /**
     * Indexed by the tens digit 2 to 9 of values 20 to 99; entries 0 and 1 are never reached.
     */
    static String[] asharat = { "", "واحد", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون" };
    static String[] meat = { "", "مائة", "مائتين", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة",
            "تسعمائة" };
    /**
     * melion and alf hold the singular at 1, the dual at 2 and the plural at 3; bcur holds the
     * singular, dual and plural at 0 to 2.
     */
    static String[] melion = { "", " مليون", " مليونان", " ملايين" };
    static String[] alf = { "", " ألف", " ألفين", " آلاف" };
    static String[] bcur = { " ريال", " ريالان", " ريالات" };

    /**
     * For 2,500,000 the result is melion[2], the joiner, meat[5], alf[1] and bcur[0]: the dual
     * needs no count, 500 thousands are spelled by NumToStr1 and take the singular thousand word,
     * and zero units add no joiner before the currency.
     */
    public static String NumToStr(double num) {
        String result = "";
        double TempNumber = 0;
        // Zero or negative amounts give an empty string, and so do amounts of a thousand million
        // or more, whose count of millions NumToStr1 can't spell.
        if (num <= 0 || num >= 1000000000)
            return "";
        else {
            // Find Melion
            TempNumber = (int) (num / 1000000);
            // Counts of 1 and 2 are not spelled; the singular or dual unit word stands alone.
            if (TempNumber > 2) {
                // spell the count of millions
                result = NumToStr1(TempNumber, result);

            }
            // A count of exactly 10 takes the plural because the first test wins; counts of 11 to
            // 999 are followed by the singular word.
            if (TempNumber >= 3 && TempNumber <= 10) {
                // Plural melion
                result = result + melion[3];
            } else if (TempNumber == 2) {
                // Dual Melion
                result = result + melion[2];
            } else if (TempNumber == 1 || (TempNumber >= 10 && TempNumber <= 999)) {
                // Melion
                result = result + melion[1];
            }

            // Thousands count: 2,500,000 gives (2,500,000 − 2,000,000) / 1000 = 500; the joiner
            // follows only when this count is non-zero.
            TempNumber = (int) ((num - (((int) (num / 1000000)) * 1000000)) / 1000);
            if (num != ((int) (num / 1000000)) * 1000000 && num > 1000000 && (int) TempNumber != 0) {
                result = result + " و";
            }
            // End Find melion
            // Find Thousend
            if (TempNumber > 2) {
                // spell the count of thousands
                result = NumToStr1(TempNumber, result);

            }
            if (TempNumber >= 3 && TempNumber <= 10) {
                // plural thousand
                result = result + alf[3];
            } else if (TempNumber == 2) {
                // Dual Thousand
                result = result + alf[2];
            } else if (TempNumber == 1 || (TempNumber >= 10 && TempNumber <= 999)) {
                // thousand
                result = result + alf[1];
            }

            // The added 0.0001 keeps a remainder that floating-point subtraction leaves just under
            // a whole number from truncating one lower.
            TempNumber = (int) (num - ((int) (num / 1000)) * 1000 + 0.0001);
            if (num != ((int) (num / 1000)) * 1000 && num > 1000 && (int) TempNumber != 0) {
                result = result + " و ";
            }

            // Units from 2 upward are spelled, except when the whole amount is exactly 2, which
            // uses the dual currency word alone; a units value of 1 is never spelled.
            if (TempNumber >= 2 && num != 2) {
                result = NumToStr1(TempNumber, result);

            }

            if (num > 0.999) {
                // The plural currency word applies only to amounts whose whole part is 3 to 10.
                if (num < 11 && (int) TempNumber > 2) {
                    result = result + bcur[2];
                } else if (num == 2) {
                    result = result + bcur[1];
                } else {
                    result = result + bcur[0];
                }
            }

            // Fraction in hundredths, truncated: 5.25 gives 0.2501, then 250, then 25.0.
            TempNumber = (int) (num + 0.0001);
            TempNumber = num - TempNumber + 0.0001;
            TempNumber = ((int) (TempNumber * 1000)) / 10d;
            if (TempNumber >= 1 && num > 0.99) {
                result = result + " و";
            }

            // Fils (fractional part)

            if (TempNumber > 2.9) {
                result = NumToStr1(TempNumber, result);
            }

            if (TempNumber >= 1) {
                if (TempNumber == 2) {
                    result = result + " فلسين";
                } else if (TempNumber < 11 && TempNumber > 2.9) {
                    result = result + " افلاس";
                } else {
                    result = result + " فلس";
                }
            }

            return result;
        }

    }

    /**
     * Appends the words for a group from 0 to 999 to result and returns it; 115 gives meat[1], the
     * joiner, ahad2[5] and ahad2[10], and 11 gives ahad[11] then ahad2[10].
     */
    private static String NumToStr1(double TempNumber, String result) {
        // Hundreds
        if (TempNumber >= 100) {
            result = result + meat[(int) (TempNumber / 100)];
        }
        // The joiner follows the hundreds only when tens or units remain, so 300 ends with
        // meat[3].
        if ((int) (TempNumber - ((int) (TempNumber / 100)) * 100) != 0 && TempNumber > 99) {
            result = result + " و";
        }
        TempNumber = (int) (TempNumber - ((int) (TempNumber / 100)) * 100);
        int dighit1 = (int) (TempNumber / 10);
        int dighit2 = (int) (TempNumber - dighit1 * 10);

        if (TempNumber < 13 && TempNumber != 0) {
            result = result + ahad[(int) TempNumber];
        }

        if (TempNumber > 12 && dighit2 != 0) {
            result = result + ahad2[dighit2];
        }

        if (TempNumber > 10 && TempNumber < 20) {
            result = result + ahad2[10];
        }

        // From 20 upward the units word comes first, then the joiner and the tens word, so 25
        // gives ahad2[5], the joiner and asharat[2].
        if (TempNumber > 19) {
            if (dighit2 != 0) {
                result = result + " و";
            }
            result = result + asharat[dighit1];
        }
        return result;
    }
}
