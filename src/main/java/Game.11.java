import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Game extends Engine
{
    // Shared scratch vectors
    protected static vVector3  s_speed;
    /**
     * These scratch vectors are static and shared. Each routine uses its own vector so that nested
     * calls, such as an explosion raised inside a time slice, don't overwrite one still in use.
     */
    protected static vVector3  s_v;
    protected static vVector3  s_vProjPos;
    protected static vVector3  s_dmgPos;
    protected static vVector3  s_expPos;
    protected static vVector3  s_positionVect;
    protected static vVector3  s_origin;
    protected static vRect     s_r2;

    //
    // Variables.
    //
    protected TC2App          m_tc2;
    protected Entity          m_pCachedCharacterAttack; // Attacking character, cached by projectile_getDamageDone()

    vSprite                m_weaponSprite;
    vSprite                m_decalSprite;
    int                      m_iWeaponSpriteFile;
    int                      m_iWeaponSpriteImage;
    int                      m_iWeaponSpriteData;
    int                      m_iDecalSpriteFile;
    int                      m_iDecalSpriteImage;
    int                      m_iDecalSpriteData;

    /**
     * Rows are weapon numbers. Columns used: 0 base damage, 1 damage per multiplier point, 2
     * range, 4 projectile type, 5 speed, 6 reload, 8 clip reload.
     */
    int                     m_kWeaponData[][];
    private static int                    m_iTileX, m_iTileY;
    protected vVector3  m_position;

    //
    //  ** Projectiles. **
    //

    //
    // Projectile Functions.
    //
    private static void projectile_deferredInit( Entity pEntity, int iTime )
    {
        // Type 2 becomes an animated decal, types 3 and 4 show a fixed weapon frame, and type 5
        // animates by the owner's facing. Every other type, including bullets 0 and 1, stays
        // invisible.
        int iProjectileType = pEntity.getProperty( 0 );
        if( iProjectileType == 2 )
        {
            Game g = (Game) pEntity.m_pEngine;
            vSprite sprite = new vSprite( g.m_decalSprite );
            sprite.setAnimation( 7, iTime );
            pEntity.setUserSprite( 0, sprite, g.m_iDecalSpriteFile, g.m_iDecalSpriteImage, g.m_iDecalSpriteData, -1 );
            pEntity.setVisible( true );
            pEntity.m_fpSortBias = 65534;
            pEntity.updateCache();

            // Set bb
            setBoundingBoxFromSprite( pEntity, sprite );
        }
        else if( iProjectileType == 3 ||
                 iProjectileType == 4 )
        {
            Game g = (Game) pEntity.m_pEngine;

            // Create sprite
            vSprite sprite = new vSprite( g.m_weaponSprite );
            if( iProjectileType == 3 )
            {
                sprite.setFrame( 99 );
            }
            else
            {
                sprite.setFrame( 98 );
            }
            pEntity.setUserSprite( 0, sprite, g.m_iWeaponSpriteFile, g.m_iWeaponSpriteImage, g.m_iWeaponSpriteData, -1 );
            pEntity.setVisible( true );
            pEntity.m_fpSortBias = 65534;
            pEntity.updateCache();

            // Set bb
            setBoundingBoxFromSprite( pEntity, sprite );
        }
        else if( iProjectileType == 5 )
        {
            Game g = (Game) pEntity.m_pEngine;

            // Create sprite
            vSprite sprite = new vSprite( g.m_weaponSprite );

            // Pick the animation from the owner's facing
            Entity pOwner = pEntity.getUserEntity( 0 );
            if( pOwner == null )
            {
                System.out.println( "VASSERT failed ::pOwner != null" );
            }
            // Facings 0 and 3 use animation 0, and facings 1 and 2 use animation 1.
            if( (pOwner.getFacing() == 0) ||
                (pOwner.getFacing() == 3) )
            {
                sprite.setAnimation( 0, iTime );
            }
            else
            {
                sprite.setAnimation( 1, iTime );
            }
            pEntity.setUserSprite( 0, sprite, g.m_iWeaponSpriteFile, g.m_iWeaponSpriteImage, g.m_iWeaponSpriteData, -1 );

            pEntity.setVisible( true );
            pEntity.m_fpSortBias = 65534;
            pEntity.updateCache();

            // Set bb
            setBoundingBoxFromSprite( pEntity, sprite );
        }
        else
        {
            pEntity.setVisible( false );
        }
    }

    private Entity projectile_fire( Entity pEntity, int iTime ) throws IOException
    {
        Entity pOutProjectile = null;
        System.out.println( "projectile_fire -- " + iTime );
        if( !character_isCharacter( pEntity ) )
        {
            System.out.println( "VASSERT failed ::character_isCharacter( pEntity )" );
        }

        //
        // Get weapon data.
        //
        int iWeaponFired = pEntity.getProperty( 6 );

        //
        // Deduct Ammo.
        //
        int iClipCount = pEntity.getProperty( 38 + iWeaponFired );
        // An empty clip fires nothing, leaves reload timers and state untouched, and returns null.
        // The decremented count is stored at once, so a clip of 1 reaches 0 here and triggers the
        // clip reload below.
        if( iClipCount == 0 )
        {
            // Clip is empty.
            System.out.println( "Clip is empty..." );
            return( null );
        }
        pEntity.setProperty( 38 + iWeaponFired, --iClipCount );

        //
        // Play firing sound.
        //
        switch( iWeaponFired )
        {
            case 1:
            case 3:
            case 4:
            case 10:
                System.out.println( "m_tc2.m_iSoundState = " + ( (vBaseCanvas) m_tc2 ).m_iSoundState );

                int iState = ( (vBaseCanvas) m_tc2 ).m_iSoundState;

                // The shot sound plays only for weapons 1, 3, 4 and 10, and only while the sound
                // state is 0.
                if( iState == 0 )
                {
                    ( (vBaseCanvas) m_tc2 ).playSound( 1, 0 );
                }
                break;

            default:
                break;
        }

        //
        // Set reload and next fire time.
        //
        int iReloadTime = Math.max( m_kWeaponData[iWeaponFired][6], 64 );

        // If emptied clip, add clip time.
        if( iClipCount == 0 )
        {
            System.out.println( "Just emptied the clip..." + iTime );
            // An emptied clip waits for the longer of the per-shot reload (at least 64) and the
            // clip reload in column 8.
            int iClipReloadTime = m_kWeaponData[iWeaponFired][8];
            if( iClipReloadTime > iReloadTime )
            {
                iReloadTime = iClipReloadTime;
            }
        }

        if( iReloadTime <= 0 )
        {
            System.out.println( "VASSERT failed ::iReloadTime > 0" );
        }
        // Reload is added to the later of the stored next-fire time and now, so shots queue behind
        // a pending reload. For example, stored 1000, now 900, reload 64 gives 1064; stored 800
        // gives 964.
        int iNextTime = Math.max( pEntity.getProperty( 50 + iWeaponFired ), iTime );
        pEntity.setProperty( 50 + iWeaponFired, iNextTime + iReloadTime );

        // Move to firing state.
        pEntity.setProperty( 14, iTime + 200 );

        //
        // Fire projectile.
        //

        // Determine projectile speed.
        int iProjectileType = m_kWeaponData[iWeaponFired][4];
        int fpSpeed = m_kWeaponData[iWeaponFired][5];

        // Determine range.
        int iRange = m_kWeaponData[iWeaponFired][2];
        // A range of 0 means unlimited. The clamp below is skipped, and projectile_onTimeSlice
        // skips its range check when property 6 is 0.
        int iRangeSq = iRange * iRange;

        // Get target.
        Entity pTarget = pEntity.getUserEntity( 1 );
        // This is cleared first, so a facing outside 0–3 gives zero velocity. z stays 0 for
        // untargeted shots, which keeps them flat, because the arc is skipped when property 8 is
        // 0.
        s_speed.setEmpty();
        if( pTarget == null )
        {
            // No target. Use current facing.
            switch( pEntity.getFacing() ) {
                case 0:
                    s_speed.x = fpSpeed;
                    break;
                case 1:
                    s_speed.y = -fpSpeed;
                    break;
                case 2:
                    s_speed.y = fpSpeed;
                    break;
                case 3:
                    s_speed.x = -fpSpeed;
                    break;
            }
        }
        else
        {
            // Calculate parabolic trajectory.
            s_v.x = pTarget.getX() - pEntity.getX();
            s_v.y = pTarget.getY() - pEntity.getY();
            s_v.z = 0;
            int fpMagnitude = s_v.normalize();

            // Clamp distance to range if target is further.
            if( iRangeSq != 0 )
            {
                int iMagnitudeSq = vBaseCanvas.toInt( vBaseCanvas.mul( fpMagnitude, fpMagnitude ) );
                if( iMagnitudeSq > iRangeSq )
                {
                    fpMagnitude = vBaseCanvas.intToFP( iRange );
                }
                else if( iMagnitudeSq < iRangeSq )
                {
                    // A target inside range shrinks the stored range to the target's distance, so
                    // the projectile stops, and explosives go off, at the target instead of flying
                    // on. A target beyond range clamps the magnitude instead, so the arc is worked
                    // out for maximum range.
                    iRangeSq = iMagnitudeSq;
                }
            }

            // Calculate velocity vector.
            s_v.scale( fpSpeed );
            s_speed.x = s_v.x;
            s_speed.y = s_v.y;

            // Calculate Z axis.
            int fpTimeIntersect = vBaseCanvas.div( fpMagnitude, fpSpeed );
            int fpTimeIntersectSq = vBaseCanvas.mul( fpTimeIntersect, fpTimeIntersect );
            int fpArcTerm = -116523 - vBaseCanvas.mul( -107042, fpTimeIntersectSq );
            // The vertical speed is chosen so that the height formula in projectile_onTimeSlice,
            // 116523 + vz*t - 107042*t², returns to zero at t = fpTimeIntersect. Substituting vz =
            // (-116523 + 107042*t²)/t cancels every term, so both constants must stay identical in
            // the two methods.
            s_speed.z = vBaseCanvas.div( fpArcTerm, fpTimeIntersect );
        }

        // Spawn projectiles.
        int iNumEntities;
        switch( iWeaponFired )
        {
            case 4:
                // Weapon 4 fires a spread of five, and every other weapon fires one.
                iNumEntities = 5;
                break;

            default:
                iNumEntities = 1;
                break;
        }

        int i, x, y;
        for( i = 0; i < iNumEntities; i++ )
        {
            //
            // Spawn projectile.
            //

            // Create payload.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );
            // projectile_getDamageDone checks this same template id to recognise a projectile
            // attacker, so the two must change together. Each spawn gets a freshly built stream.
            dos.writeInt( 2146321141 );
            dos.writeInt( 0 );
            // writeByte keeps only the low 8 bits of each tile coordinate.
            dos.writeByte( pEntity.m_iTileX );              // Tile X
            dos.writeByte( pEntity.m_iTileY );              // Tile Y
            dos.writeByte( 0 );              // No properties
            dos.writeByte( 0 );              // 0 user properties
            ByteArrayInputStream bis = new ByteArrayInputStream( bos.toByteArray() );
            DataInputStream dis = new DataInputStream( bis );

            // Spawn
            Entity pProjectile = pEntity.m_pEngine.spawnEntity( dis, iTime );
            x = s_speed.x;
            y = s_speed.y;
            if( i > 0 )
            {
                // Spread the extra projectiles.
                if( x != 0 )
                {
                    if( i < 3 )
                    {
                        // Extra projectiles replace the cross component with a fraction of the
                        // main one. With x = 65536, y = 0: i=1 gives y = -16384, i=2 gives -8192,
                        // i=3 gives 16384, i=4 gives 8192. That is two on each side, the inner
                        // pair nearer the centre line.
                        y = -x >> ( 1 + i );
                    }
                    else
                    {
                        y = x >> ( 1 + i - 2 );
                    }
                }
                else
                {
                    if( i < 3 )
                    {
                        x = -y >> ( 1 + i );
                    }
                    else
                    {
                        x = y >> ( 1 + i - 2 );
                    }
                }
            }
            else
            {
                // Keep track of original projectile.
                pOutProjectile = pProjectile;
            }

            // Set properties:
            pProjectile.setProperty( 0, iProjectileType );
            // Projectile property layout: 0 type, 1 and 2 horizontal velocity, 8 vertical speed, 3
            // weapon, 4 and 5 firing position, 6 squared range in fixed point (0 = unlimited), 9
            // spawn time. projectile_onTimeSlice, projectile_onRender and projectile_getDamageDone
            // read these slots.
            pProjectile.setProperty( 1, x );
            pProjectile.setProperty( 2, y );
            pProjectile.setProperty( 8, s_speed.z );
            pProjectile.setProperty( 3, iWeaponFired );
            pProjectile.setProperty( 4, pEntity.getX() );
            pProjectile.setProperty( 5, pEntity.getY() );
            pProjectile.setProperty( 6, vBaseCanvas.intToFP( iRangeSq ) );
            // The owner set next must be in place before projectile_deferredInit, which reads its
            // facing for type 5. The hit test uses the owner to skip the shooter, and damage uses
            // it to find the attacker.
            pProjectile.setProperty( 9, iTime );

            // Remember who fired it.
            pProjectile.setUserEntity( 0, pEntity );

            // Start slightly ahead of the shooter.
            if( iWeaponFired == 5 )
            {
                // Update position.
                s_vProjPos = pProjectile.m_position;
                boolean bUpdatePos = false;
                // s_vProjPos aliases the projectile's own position, so it moves directly. Only
                // weapon 5 is nudged, by a fixed step on each axis with nonzero speed. updateCache
                // then refreshes the tile coordinates.
                if( s_speed.x > 0 ) { s_vProjPos.x += 52429; bUpdatePos = true; }
                else if( s_speed.x < 0 ) { s_vProjPos.x -= 52429; bUpdatePos = true; }
                if( s_speed.y > 0 ) { s_vProjPos.y += 52429; bUpdatePos = true; }
                else if( s_speed.y < 0 ) { s_vProjPos.y -= 52429; bUpdatePos = true; }
                if( bUpdatePos )
                {
                    pProjectile.updateCache();
                }
            }

            // Do deferred init & scene attach.
            projectile_deferredInit( pProjectile, iTime );
        }

        return( pOutProjectile );
    }

    private static void projectile_explode( Entity pEntity, int iTime ) throws IOException
    {
        // Spawn damage.
        int iProjectileType = pEntity.getProperty( 0 );

        // Calculate bounds.
        int iMinX = pEntity.m_iTileX - 1;
        // This covers a 3×3 block of tiles around the projectile, because the max bounds are
        // exclusive.
        int iMinY = pEntity.m_iTileY - 1;
        int iMaxX = pEntity.m_iTileX + 2;
        int iMaxY = pEntity.m_iTileY + 2;

        Game g = (Game) pEntity.m_pEngine;

        int x, y;
        int iDecalType;
        if( iProjectileType == 3 )
        {
            iDecalType = 11;
        }
        else
        {
            iDecalType = 2;
        }

        for( x = iMinX; x < iMaxX; x++ )
        {
            for( y = iMinY; y < iMaxY; y++ )
            {
                // Find and damage entities:
                Entity pBlownUp = null;
                while( ( pBlownUp = g.getEntityIntersectingLocation( x, y, pBlownUp ) ) != null )
                {
                    // The projectile itself is skipped. Only entities with one of the 0x70000 flag
                    // bits receive the damage event.
                    if( ( pBlownUp != pEntity ) && ( ( pBlownUp.m_iFlags & 0x70000 ) != 0 ) )
                    {
                        sendEventToEntity( pEntity, pBlownUp, (byte) 8, iTime );
                    }
                }

                // Spawn explosion tile.
                s_expPos.x = vBaseCanvas.intToFP( x ) - 32768 + ( (vBaseCanvas) g.m_tc2 ).getRandom( 65536 );
                // The random offset is centred on the tile coordinate, so the decals don't line up
                // in a grid.
                s_expPos.y = vBaseCanvas.intToFP( y ) - 32768 + ( (vBaseCanvas) g.m_tc2 ).getRandom( 65536 );
                s_expPos.z = 0;
                spawnDecal( pEntity, s_expPos, iDecalType, iTime );
            }
        }

        // Spawn AI explosion.
        s_dmgPos.set( pEntity.getX() - 65536, pEntity.getY() + 65536, 0 );
        spawnDecal( pEntity, s_dmgPos, 12, iTime );
    }

    private int projectile_getDamageDone( Entity pAttacker )
    {
        // Calculate base damage.
        int iWeaponType = 0;
        int iAttackTemplateCRC32 = ( pAttacker.m_definition.m_iTemplateCRC32 );
        int iCheatMultiplier = 1;
        if( iAttackTemplateCRC32 == 2146321141 )
        {
            iWeaponType = pAttacker.getProperty( 3 );
            // The attacking character is cached only when the attacker is a projectile. For the
            // other template, the value left by an earlier call is used below, so it must already
            // be set.
            m_pCachedCharacterAttack = pAttacker.getUserEntity( 0 );
        }
        else if( iAttackTemplateCRC32 == -520539526 )
        {
            iWeaponType = pAttacker.getProperty( 6 );
        }

        int iDmg = m_kWeaponData[iWeaponType][0];
        int iDmgMultiplier;
        if( projectile_getAttackType( iWeaponType ) == 1 )
        {
            // Attack type 1 scales with the attacker's property 1, and any other type with
            // property 2.
            iDmgMultiplier = ( m_pCachedCharacterAttack.getProperty( 1 ) );
        }
        else
        {
            iDmgMultiplier = ( m_pCachedCharacterAttack.getProperty( 2 ) );
        }
        if( ( m_pCachedCharacterAttack.m_definition.m_iDefinitionCRC32 == -869587791 ) && isCheatEnabled( 2 ) )
        {
            iCheatMultiplier = 2;
        }

        // For example, base 10, per-point 3 and multiplier 4 give (10 + 12) * 1 = 22, or 44 with
        // the cheat.
        return ( iDmg + iDmgMultiplier * m_kWeaponData[iWeaponType][1] ) * iCheatMultiplier;
    }


    private static void projectile_onInit( Entity pEntity, int iTime, int iOpenEvent )
    {
        // A zero open event skips setup, leaving sprite and visibility as they were.
        if( iOpenEvent != 0 )
        {
            projectile_deferredInit( pEntity, iTime );
        }
    }

    private static void projectile_onProcess( Entity pEntity, int iTime, int fpElapsedTime, Object unused ) throws IOException
    {
        // Update position.
        if( pEntity.isDead() )
        {
            return;
        }

        // Detect fast projectiles, and slice into smaller time slices.
        int fpSpeedX = vBaseCanvas.mul( pEntity.getProperty( 1 ), fpElapsedTime );
        int fpSpeedY = vBaseCanvas.mul( pEntity.getProperty( 2 ), fpElapsedTime );
        int fpMax;
        if( ( fpMax = Math.max( Math.abs( fpSpeedX ), Math.abs( fpSpeedY ) ) ) > 65536 )
        {
            // We're moving more than a tile on 1 time slice!!
            int iNumIterations;
            // The number of slices is one more than the whole number of tiles moved. For example,
            // 2.5 tiles (163840) gives the integer part of 229376, which is 3.
            iNumIterations = vBaseCanvas.toInt( fpMax + 65536 );
            int fpNumIterations = vBaseCanvas.intToFP( iNumIterations );

            // Call this on smaller movements
            int fpDeltaT;
            int iDeltaT;
            fpDeltaT = vBaseCanvas.div( fpElapsedTime, fpNumIterations );
            iDeltaT = vBaseCanvas.toInt( vBaseCanvas.mul( fpDeltaT, 65536000 ) );
            // The time is rewound by the total of all slices, so each slice runs at the time the
            // projectile would reach it.
            iTime -= ( iDeltaT * iNumIterations );  // Minus delta time since we increment by delta time in the loop
            int i;
            for( i = 0; i < iNumIterations; i++ )
            {
                projectile_onTimeSlice( pEntity, iTime, fpDeltaT );
                // If this projectile hit something than stop moving.
                if( pEntity.isDead() )
                {
                    // A projectile that hit something must not keep moving in later slices.
                    break; // Get out of this for loop
                }
                iTime += iDeltaT;
            }
        }
        else
        {
            projectile_onTimeSlice( pEntity, iTime, fpElapsedTime );
        }
    }

    private static void projectile_onRender( Entity pEntity, Object graphics )
    {
        Game g = (Game) pEntity.m_pEngine;
        vGraphics gr = (vGraphics) graphics;

        int iPixelX = pEntity.m_iScreenX + ( g.m_iTilePixelX >> 1 );
        int iPixelY = pEntity.m_iScreenY - ( g.m_iTilePixelY >> 1 );

        // Blit.
        vSprite pSprite = pEntity.getUserSprite( 0 );
        int iProjectileType = pEntity.getProperty( 0 );

        // The ground position is kept before the height offset so the marker below sits under the
        // projectile.
        int iRawY = iPixelY; // Keep the raw y value
        // Take the projectile height into consideration
        if( pEntity.getZ() != 0 )
        {
            iPixelY -= vBaseCanvas.toShort( vBaseCanvas.mul( pEntity.getZ(), 1400026 ) );
        }

        if( (pSprite.m_iAnim != -1) && (iProjectileType != 5) )
        {
            iPixelY -= 25;
            pSprite.paint( gr, iPixelX, iPixelY );
        }
        else
        {
            iPixelY -= 25;
            pSprite.paint( gr, iPixelX, iPixelY );

            // Draw a small marker at ground level.
            s_r2.set( iPixelX - 2, iRawY - 2, 4, 4 );
            // Type 5 projectiles and sprites with no animation also get a ground marker.
            gr.fillRect( s_r2, 0x404040 );
        }
    }

    private static void projectile_onTimeSlice( Entity pEntity, int iTime, int fpTimeSlice ) throws IOException
    {
        // update position.
        int iProjectileType = pEntity.getProperty( 0 );
        boolean bExplodes = ( iProjectileType == 3 || iProjectileType == 4 );

        // s_positionVect aliases the entity position, so the moves below change the entity
        // directly. s_origin keeps the position before the move, for decals.
        s_positionVect = pEntity.m_position;

        s_origin.set( s_positionVect );

        // Move the projectile.
        s_positionVect.x += vBaseCanvas.mul( pEntity.getProperty( 1 ), fpTimeSlice );
        s_positionVect.y += vBaseCanvas.mul( pEntity.getProperty( 2 ), fpTimeSlice );

        // Adjust height along the arc.
        int fpSpeedZ = pEntity.getProperty( 8 );
        if( fpSpeedZ != 0 )
        {
            int iLifeTime = iTime - pEntity.getProperty( 9 );
            int fpLifeMilli = vBaseCanvas.mul( vBaseCanvas.intToFP( iLifeTime ), 66 );
            int fpLifeMilliSq = vBaseCanvas.mul( fpLifeMilli, fpLifeMilli );
            // This uses the same two constants as projectile_fire. With the vertical speed set
            // there, the height is back at zero when the projectile has covered the target
            // distance. Time counts from the spawn time in property 9.
            s_positionVect.z = 116523 +
                               vBaseCanvas.mul( fpSpeedZ, fpLifeMilli ) +
                               vBaseCanvas.mul( -107042, fpLifeMilliSq );
        }

        // have we exceeded range?
        int fpRangeSq = pEntity.getProperty( 6 );
        if( fpRangeSq != 0 )
        {
            int fpDeltaX = pEntity.getX() - pEntity.getProperty( 4 );
            int fpDeltaY = pEntity.getY() - pEntity.getProperty( 5 );
            int fpDistSq = vBaseCanvas.mul( fpDeltaX, fpDeltaX ) +
                           vBaseCanvas.mul( fpDeltaY, fpDeltaY );
            if( fpDistSq >= fpRangeSq )
            {
                if( bExplodes )
                {
                    projectile_explode( pEntity, iTime );
                }
                pEntity.markAsDead();
            }
        }

        // The old tile must be read before updateCache so that bNewTile can detect a tile change.
        int iOldTileX = pEntity.m_iTileX;
        int iOldTileY = pEntity.m_iTileY;

        // update the cache.
        pEntity.updateCache();

        // have we hit anything?
        if( !pEntity.isDead() )
        {
            Game g = (Game) pEntity.m_pEngine;
            if( g.doesWorldBlockProjectile( pEntity.m_iTileX, pEntity.m_iTileY ) )
            {
                if( bExplodes )
                {
                    // Spawn explosion effect.
                    projectile_explode( pEntity, iTime );
                }
                pEntity.markAsDead();

                // Spawn decal for small projectiles only.
                if( ( iProjectileType == 0 ||
                      iProjectileType == 1 ) )
                {
                    // Don't add decal to the pEntity.m_position that we moved to, add it where the bullet was.
                    spawnDecal( pEntity, s_origin, 1, iTime );
                }
            }
            else
            {
                // Check for AI collisions.
                int iTileX = pEntity.m_iTileX;
                int iTileY = pEntity.m_iTileY;
                if( g.areTilesOccupied( iTileX, iTileY ) )
                {
                    Entity pOwner = pEntity.getUserEntity( 0 );

                    // Check to see if the projectile has moved to a new tile
                    final boolean bNewTile = ( iTileX != iOldTileX ) || ( iTileY != iOldTileY );

                    final byte bTile = g.getTile( iTileX, iTileY );
                    final int fTileHeight = (byte) ( bTile & 0x1f );

                    // The low five bits of the tile hold its height. This value marks the
                    // projectile the same way a missed roll does below.
                    if( fTileHeight == 13 )
                    {
                        pEntity.setProperty( 7, 1 );
                    }

                    // Find first AI on tile
                    Sector pSector = pEntity.m_pSector;
                    vNode pNode = pSector.m_entities.m_pFirst;
                    for( ; pNode != null; pNode = pNode.m_pNext )
                    {
                        Entity pHaveHit = (Entity) pNode;

                        if( ( pHaveHit == pEntity ) || ( pHaveHit == pOwner ) )
                        {
                            // Skip self, and owner
                            continue;
                        }

                        // Filter out entities of the wrong kind
                        if( ( pHaveHit.m_iFlags & 0x60000 ) == 0 )
                        {
                            continue;
                        }

                        //  rough check AI is on same tile.
                        if( ( pHaveHit.m_iTileX > iTileX ) ||
                                ( ( pHaveHit.m_iTileX + pHaveHit.m_iWidth ) <= iTileX ) ||
                                ( pHaveHit.m_iTileY < iTileY ) ||
                                ( ( pHaveHit.m_iTileY - pHaveHit.m_iHeight ) >= iTileY ) )
                        {
                            continue; // not on same tile.
                        }

                        // Determine whether the AI should stop the projectile.
                        boolean bHit = false;
                        // Entities with this flag always stop the projectile. Others get one
                        // chance roll, and only on the slice that enters a new tile, so a slow
                        // projectile isn't rolled on every frame.
                        if( ( pHaveHit.m_iFlags & 0x20000 ) != 0 )
                        {
                            bHit = true;
                        }
                        else if( bNewTile )
                        {
                            if( ( pHaveHit.m_definition.m_iTemplateCRC32 ) == -710943524 )
                            {
                                // A random roll decides whether the projectile is stopped.
                                int iChance = pHaveHit.getProperty( 3 );
                                // Property 3 holds the stop chance, compared against a roll of
                                // getRandom(100).
                                bHit = ( (vBaseCanvas) g.m_tc2 ).getRandom( 100 ) < iChance;
                            }
                            else
                            {
                                System.out.println( "VASSERT failed ::false" );
                            }

                            // A missed roll marks the projectile. From then on, characters it
                            // reaches are only hurt when their property 62 is 0.
                            if( !bHit )
                            {
                                // Mark projectile as hitting a stack of entities.
                                pEntity.setProperty( 7, 1 );
                            }
                        }
                        if( bHit )
                        {
                            // Explode and die, or hurt.
                            if( bExplodes )
                            {
                                // An explosive ends at the first entity that stops it. The break
                                // also prevents any further hits in this sector.
                                projectile_explode( pEntity, iTime );
                                pEntity.markAsDead();
                                break;
                            }
                            else
                            {
                                // Does the projectile STILL hit the selected entity?
                                bHit = true;
                                if( character_isCharacter( pHaveHit ) )
                                {
                                    if( pEntity.getProperty( 7 ) != 0 )
                                    {
                                        bHit = pHaveHit.getProperty( 62 ) == 0;
                                    }
                                }
                                else
                                {
                                    if( iProjectileType == 0 ||
                                        iProjectileType == 1 )
                                    {
                                        boolean bShowBulletHole = false;
                                        if( ( pHaveHit.m_definition.m_iTemplateCRC32 ) == -710943524 )
                                        {
                                            // Bullet holes appear on non-characters only for small
                                            // projectiles (types 0 and 1), and only when the
                                            // entity's property 2 is set. They are placed at the
                                            // position before the move.
                                            bShowBulletHole = pHaveHit.getProperty( 2 ) != 0;
                                        }
                                        else if( ( pHaveHit.m_definition.m_iTemplateCRC32 ) == 231135088 )
                                        {
                                            bShowBulletHole = pHaveHit.getProperty( 2 ) != 0;
                                        }
                                        else
                                        {
                                            System.out.println( "VASSERT failed ::false" );
                                        }

                                        if( bShowBulletHole )
                                        {
                                            spawnDecal( pHaveHit, s_origin, 1, iTime );
                                        }
                                    }
                                }

                                if( bHit )
                                {
                                    sendEventToEntity( pEntity, pHaveHit, (byte) 8, iTime );
                                    pEntity.markAsDead();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Animate / move on to next sprite.
        if( pEntity.isVisible() )
        {
            vSprite pSprite = pEntity.getUserSprite( 0 );
            // When the animation has run out, type 2 switches to its follow-on animation 8. Other
            // types keep their last frame.
            if( !pSprite.setTime( iTime ) )
            {
                if( pSprite.isFinished() )
                {
                    if( iProjectileType == 2 )
                    {
                        // Switch to animation 8 once finished
                        pSprite.setAnimation( 8, 0 );
                    }
                }
            }
        }
    }

	private void mission01_miniBoss_Taken( int iTime ) throws IOException
	{
		Sector pSector;
		Entity pEntity;
		vNode pS, pNode;

		// Make the listed AI types surrender.
		//
		pS = m_sectors.m_pFirst;
        for( ; pS != null; pS = pS.m_pNext )
		{
			pSector = (Sector)pS;

			pNode = pSector.m_entities.m_pFirst;
            for( ; pNode != null; pNode = pNode.m_pNext )
			{
				pEntity = (Entity)pNode;

				switch( pEntity.m_definition.m_iDefinitionCRC32 )
				{
					case -47247768:
					case 1680236498:
					case -852606780:
					case -652737603:
					case -709570442:
					case 150034435:
					case 1903537310:
					case -2100702537:
						// Only listed definitions surrender, and only when property 3 is above 0
						// and properties 20 and 66 are both 0. Every sector is scanned.
						if( ( pEntity.getProperty( 3 ) > 0 ) &&
							( pEntity.getProperty( 20 ) == 0 ) &&
							( pEntity.getProperty( 66 ) == 0 ) )
						{
							character_setAISurrendered( pEntity, iTime );
						}
						break;
					default:
						break;
				}
			}
		}
	}
    
	private void mission03_miniBoss_Taken( int iTime ) throws IOException
	{
		Sector pSector;
		Entity pEntity;
		vNode pS, pNode;

		// Make the listed AI types surrender.
		//
		pS = m_sectors.m_pFirst;
        for( ; pS != null; pS = pS.m_pNext )
		{
			pSector = (Sector)pS;

			pNode = pSector.m_entities.m_pFirst;
            for( ; pNode != null; pNode = pNode.m_pNext )
			{
				pEntity = (Entity)pNode;

				switch( pEntity.m_definition.m_iDefinitionCRC32 )
				{
					case -47247768:
					case 1680236498:
					case -852606780:
					case -652737603:
					case -709570442:
					case 150034435:
					case 1903537310:
					case -2100702537:
						// This uses the same definitions and conditions as
						// mission01_miniBoss_Taken.
						if( ( pEntity.getProperty( 3 ) > 0 ) &&
							( pEntity.getProperty( 20 ) == 0 ) &&
							( pEntity.getProperty( 66 ) == 0 ) )
						{
							character_setAISurrendered( pEntity, iTime );
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
