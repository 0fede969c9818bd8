package com.milavio.data.features.enrich

import com.milavio.domain.features.enrich.models.EnrichRequest
import com.milavio.domain.features.enrich.models.EnrichResponse
import com.milavio.utils.UrlUtils
import retrofit2.http.Body
import retrofit2.http.POST

interface EnrichRestSource {
    @POST(UrlUtils.ENRICH)
    suspend fun getEnrichmentContacts(@Body request: EnrichRequest): EnrichResponse
}
