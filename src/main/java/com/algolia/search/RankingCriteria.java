package com.algolia.search;

/** Criteria that order the hits of a search, in the order given to Index.setRankingOrder. */
public enum RankingCriteria {
    NUMBER_OF_TYPOS, POSITION_OF_FIRST_TYPO, POSITION_OF_FIRST_MATCHED_WORD, PROXIMITY, SCORE_INDEXING_TIME,
    SCORE_GEO_DISTANCE
}
