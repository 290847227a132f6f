package com.welbelix.nhlshots

/** live games for the slip screen */
private suspend fun slipLiveGames(): List<LiveGame> = Api.live()
