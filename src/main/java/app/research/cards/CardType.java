/*
 * Lists the card kinds; ResearchCardManager uses each ordinal as an array slot index.
 */
package app.research.cards;

public enum CardType {
    RateUs,
    ResearchResults,
    ResearchResults2,
    SendResearchToCardioCloud,
    PayCardioCloudResearch,
    Export,
    SendOmc
}
