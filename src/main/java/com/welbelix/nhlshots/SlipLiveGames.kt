package com.welbelix.nhlshots

/** live games for the slip screen */
internal suspend fun slipLiveGames(): List<LiveGame> = Api.live()
